/*
 * Checks what MainActivity shows right after launch: Home is the current destination by both route
 * and id, and its status text already reports the receiver as started.
 */
package com.torvodor.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsHomeWithReceiverStarted() {
        val controller = launchMain()
        val activity = controller.get()
        assertEquals("home", activity.navController.currentDestination?.route)
        assertEquals(R.id.homeFragment, activity.navController.currentDestination?.id)
        assertEquals("接收器已启动，等待数据...", activity.text(R.id.status_text))
        controller.destroy()
    }
}
