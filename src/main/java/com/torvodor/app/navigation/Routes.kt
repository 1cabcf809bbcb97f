/*
 * String route names used both to register destinations and to navigate to them.
 */
package com.torvodor.app.navigation

/**
 * Navigation routes
 */
object Routes {
    const val HOME = "home"
    const val SETTINGS = "settings"
}
