package com.torvodor.app

import android.widget.TextView
import androidx.navigation.findNavController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsHomeWithReceiverStarted() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val navController = activity.findNavController(R.id.nav_host_fragment)
        assertEquals("home", navController.currentDestination?.route)
        assertEquals(R.id.homeFragment, navController.currentDestination?.id)
        assertEquals("接收器已启动，等待数据...", activity.findViewById<TextView>(R.id.status_text).text.toString())
        controller.destroy()
    }
}
