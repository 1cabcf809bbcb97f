package com.torvodor.app.navigation

import androidx.navigation.NavController

/**
 * Helper for menu, back and up navigation
 */
class NavigationHelper(private val navController: NavController) {

    /**
     * Handle menu item clicks
     */
    fun handleMenuItemClick(itemId: Int): Boolean {
        return when (itemId) {
            android.R.id.home -> {
                // android.R.id.home is the action bar Up button.
                navController.navigateUp()
                true
            }
            else -> false
        }
    }

    /**
     * Handle back navigation
     */
    fun handleBackPressed(): Boolean {
        // With no entry below the current one, this returns false so the caller can let the
        // activity handle back.
        return if (navController.previousBackStackEntry != null) {
            navController.navigateUp()
            true
        } else {
            false
        }
    }

    /**
     * Get current navigation destination
     */
    fun getCurrentRoute(): String? {
        return navController.currentDestination?.route
    }

    /**
     * Check if the current destination has the given route
     */
    fun isAtTopDestination(route: String): Boolean {
        // This is an exact string match. A destination with no route never matches.
        return getCurrentRoute() == route
    }
}
