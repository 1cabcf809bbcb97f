/*
 * Shared Robolectric helpers: they launch MainActivity through its lifecycle, reach its
 * NavController and views, and drive the paused main looper. waitUntil mixes real sleeps with
 * looper idling.
 */
package com.torvodor.app

import android.os.Looper
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.findNavController
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

fun launchMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

val MainActivity.navController: NavController get() = findNavController(R.id.nav_host_fragment)

fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun MainActivity.click(id: Int) {
    findViewById<android.view.View>(id).performClick()
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs what the main looper has queued until [done] holds (ten seconds at most). */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        // The real sleep lets background threads progress; idling then runs whatever they posted
        // to the main looper.
        Thread.sleep(20)
        idleMain()
    }
}
