/*
 * Sealed set of navigation requests; NavigationManager.handleNavigationEvent maps each one to a
 * controller call.
 */
package com.torvodor.app.navigation

/**
 * Navigation events
 */
sealed class NavigationEvent {
    object NavigateToHome : NavigationEvent()
    object NavigateToSettings : NavigationEvent()
    data class NavigateToRoute(val route: String) : NavigationEvent()
    object NavigateUp : NavigationEvent()
}
