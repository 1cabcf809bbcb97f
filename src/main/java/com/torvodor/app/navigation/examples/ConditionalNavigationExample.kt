package com.torvodor.app.navigation.examples

import androidx.navigation.NavController
import com.torvodor.app.navigation.navigateSafe

/**
 * Example: Conditional navigation
 */
class ConditionalNavigationExample(private val navController: NavController) {
    
    fun navigateBasedOnUserState(user: User?) {
        when {
            // A missing user and a complete profile both end on "home"; only an incomplete profile
            // goes to "settings".
            user == null -> {
                // Not logged in -> Home page (requires login)
                navController.navigateSafe("home")
            }
            // user is smart-cast to non-null because the first branch already handled null.
            user.isProfileComplete -> {
                // Profile complete -> Home page
                navController.navigateSafe("home")
            }
            else -> {
                // Profile incomplete -> Settings page (for completion)
                navController.navigateSafe("settings")
            }
        }
    }
    
    /**
     * A denied permission still navigates, falling back to "home". NavigationUtils.navigateIf does
     * nothing instead.
     */
    fun navigateIfPermitted(route: String, hasPermission: Boolean) {
        if (hasPermission) {
            navController.navigateSafe(route)
        } else {
            // No permission -> Home page
            navController.navigateSafe("home")
        }
    }
    
    data class User(
        val id: String,
        val name: String,
        val isProfileComplete: Boolean
    )
}
