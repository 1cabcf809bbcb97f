package com.torvodor.app.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder

/**
 * Extension functions for easier navigation
 */
fun NavController.navigateToHome() {
    // Going through NavigationManager turns a repeated tap on the current route into a no-op and
    // catches navigation errors.
    NavigationManager.navigateSafe(this, Routes.HOME)
}

fun NavController.navigateToSettings() {
    NavigationManager.navigateSafe(this, Routes.SETTINGS)
}

fun NavController.navigateSafe(route: String) {
    NavigationManager.navigateSafe(this, route)
}

/**
 * When popUpTo is null, nothing is popped. Inclusive stays false here, so the popUpTo entry itself
 * remains.
 */
fun NavController.navigateAndClear(route: String, popUpTo: String? = null) {
    NavigationManager.navigateWithClear(this, route, popUpTo)
}

/**
 * NavGraphBuilder extension for the app graph; currently adds no destinations
 */
fun NavGraphBuilder.buildAppNavGraph(navController: NavController) {
}
