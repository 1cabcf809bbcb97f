/*
 * Tests the ping panel of Settings on a launched MainActivity moved to that screen: input checks,
 * the result text for a reachable and an unresolvable host, and the clear button. Pings run off
 * the main thread, so a ping counts as finished once both ping buttons are enabled again.
 */
package com.torvodor.app.ui

import android.widget.EditText
import android.widget.Spinner
import com.torvodor.app.R
import com.torvodor.app.click
import com.torvodor.app.idleMain
import com.torvodor.app.launchMain
import com.torvodor.app.navController
import com.torvodor.app.navigation.navigateToSettings
import com.torvodor.app.text
import com.torvodor.app.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    private val controller = launchMain()
    private val activity = controller.get().apply { navController.navigateToSettings(); idleMain() }
    /**
     * Both ping buttons, disabled while a ping runs.
     */
    private val pingButtons get() = listOf(R.id.single_ping_button, R.id.multiple_ping_button).map { activity.findViewById<android.view.View>(it) }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    /** Types [host], picks ping count 1 and timeout 1 s, presses the single ping and waits for its result. */
    private fun pingOnce(host: String): String {
        activity.findViewById<EditText>(R.id.host_input).setText(host)
        activity.findViewById<Spinner>(R.id.ping_count_spinner).setSelection(0)
        activity.findViewById<Spinner>(R.id.timeout_spinner).setSelection(0)
        // Idling delivers the spinner selections before the click reads them.
        idleMain()
        activity.click(R.id.single_ping_button)
        // Checked straight after the click: both buttons are disabled at once.
        assertFalse(pingButtons.any { it.isEnabled })
        waitUntil { pingButtons.all { it.isEnabled } }
        return activity.text(R.id.result_text)
    }

    @Test
    fun singlePingShowsDelaysAndLossForTheCountChosen() {
        val started = System.currentTimeMillis()
        val result = pingOnce("127.0.0.1")
        // the default count, 4, would take three seconds
        assertTrue(System.currentTimeMillis() - started < 2000)
        assertTrue(result, Regex("✅ Ping 成功!\n主机: 127.0.0.1\n最小延迟: \\d+ ms\n最大延迟: \\d+ ms\n平均延迟: \\d+ ms\n丢包率: 0.0%").matches(result))
    }

    @Test
    fun anEmptyHostIsRefused() {
        activity.findViewById<EditText>(R.id.host_input).setText("")
        activity.click(R.id.single_ping_button)
        assertEquals("请输入主机地址", ShadowToast.getTextOfLatestToast())
        // The refusal comes before any ping, so the result text stays empty.
        assertEquals("", activity.text(R.id.result_text))
    }

    @Test
    fun clearEmptiesOnlyTheResult() {
        // A name under .invalid never resolves, giving the failure text with the error.
        assertTrue(pingOnce("no-such-host.invalid").startsWith("❌ Ping 失败\n主机: no-such-host.invalid\n错误: "))
        activity.click(R.id.clear_button)
        // Clear resets only the result; the typed host stays.
        assertEquals("" to "no-such-host.invalid", activity.text(R.id.result_text) to activity.text(R.id.host_input))
    }
}
