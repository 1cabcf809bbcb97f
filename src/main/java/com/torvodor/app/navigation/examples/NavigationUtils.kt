package com.torvodor.app.navigation.examples

import android.os.Handler
import android.os.Looper
import androidx.navigation.NavController
import com.torvodor.app.navigation.navigateSafe

/**
 * Utility class providing more convenient navigation methods
 */
object NavigationUtils {

    /**
     * Navigate with delay
     * @param navController NavController instance
     * @param route Destination route
     * @param delayMs Delay in milliseconds
     */
    fun delayedNavigate(navController: NavController, route: String, delayMs: Long = 500) {
        // The Handler is not kept, so callers cannot cancel this. It runs on the main thread after
        // delayMs (default 500 ms), whatever screen is showing then.
        Handler(Looper.getMainLooper()).postDelayed({
            navController.navigateSafe(route)
        }, delayMs)
    }

    /**
     * Conditional navigation
     * @param navController NavController instance
     * @param route Destination route
     * @param condition Navigation condition
     */
    fun navigateIf(navController: NavController, route: String, condition: Boolean) {
        // A false condition does nothing, with no fallback route.
        if (condition) {
            navController.navigateSafe(route)
        }
    }

    /**
     * Safe back navigation, checks back stack
     * @param navController NavController instance
     * @return Whether navigation was successful
     */
    fun navigateBackSafely(navController: NavController): Boolean {
        // With no previous entry the controller is at its start destination, so nothing is
        // attempted. True is returned whenever an entry exists, not navigateUp's own result.
        return if (navController.previousBackStackEntry != null) {
            navController.navigateUp()
            true
        } else {
            false
        }
    }
}
