package com.torvodor.app

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start, not a test (the normal test run leaves it out): launches MainActivity under
 * Robolectric and keeps it running for -Dseconds (default 30), printing Home's status, GPS and
 * stats text whenever they change.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun run() {
        val activity = launchMain().get()
        val views = mapOf("status" to R.id.status_text, "gps" to R.id.gps_text, "stats" to R.id.stats_text)
        val shown = mutableMapOf<String, String>()
        val end = System.currentTimeMillis() + (System.getProperty("seconds") ?: "30").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            for ((name, id) in views) {
                val text = activity.text(id)
                if (shown.put(name, text) != text && text.isNotEmpty()) println("[$name] $text")
            }
        }
    }
}
