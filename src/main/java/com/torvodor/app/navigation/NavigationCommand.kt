package com.torvodor.app.navigation

/**
 * Navigation command interface
 */
interface NavigationCommand {
    /**
     * Each call handles exactly one event from the sealed NavigationEvent set.
     */
    fun navigate(event: NavigationEvent)
}
