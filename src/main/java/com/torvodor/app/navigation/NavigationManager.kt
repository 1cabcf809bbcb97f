/*
 * Performs route-based navigation on a NavController supplied by the caller. Both navigate
 * functions set launchSingleTop and catch any exception, printing it instead of rethrowing it, so
 * a bad route leaves the current screen unchanged. handleNavigationEvent turns each
 * NavigationEvent into one of these calls.
 */
package com.torvodor.app.navigation

import androidx.navigation.NavController

/**
 * Navigation manager for centralized navigation control
 */
object NavigationManager {

    /**
     * Navigate with safety check
     */
    fun navigateSafe(navController: NavController, route: String) {
        try {
            val currentDestination = navController.currentDestination

            // Skips navigating when the route is already current; for example, on "home",
            // navigateSafe(…, "home") does nothing, while a null current destination still
            // navigates.
            if (currentDestination?.route != route) {
                navController.navigate(route) {
                    launchSingleTop = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Navigate with options to clear back stack
     */
    fun navigateWithClear(
        navController: NavController,
        route: String,
        popUpTo: String? = null,
        inclusive: Boolean = false
    ) {
        try {
            navController.navigate(route) {
                if (popUpTo != null) {
                    // Pops entries back to the popUpTo route, and also removes that route when
                    // inclusive is true; with popUpTo null, the back stack is left as it is.
                    this.popUpTo(popUpTo) {
                        this.inclusive = inclusive
                    }
                }
                launchSingleTop = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handle navigation event
     */
    fun handleNavigationEvent(navController: NavController, event: NavigationEvent) {
        // NavigateUp goes straight to the controller, so it is outside the try/catch and its
        // Boolean result is discarded.
        when (event) {
            is NavigationEvent.NavigateToHome -> navigateSafe(navController, Routes.HOME)
            is NavigationEvent.NavigateToSettings -> navigateSafe(navController, Routes.SETTINGS)
            is NavigationEvent.NavigateUp -> navController.navigateUp()
            is NavigationEvent.NavigateToRoute -> navigateSafe(navController, event.route)
        }
    }
}
