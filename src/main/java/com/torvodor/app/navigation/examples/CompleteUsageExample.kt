package com.torvodor.app.navigation.examples

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.torvodor.app.navigation.NavigationEvent
import com.torvodor.app.navigation.NavigationManager
import com.torvodor.app.navigation.navigateSafe
import com.torvodor.app.navigation.navigateToHome

/**
 * Example: Complete usage flow
 */
class CompleteUsageExample {
    
    /**
     * 完整的使用流程示例; fragment must be shown by a NavHostFragment
     */
    fun demonstrateNavigation(fragment: Fragment) {
        // The methods below share this controller and run in order, except delayedNavigate, which
        // posts to the main looper and fires 1000 ms later, after the rest.
        val navController = fragment.findNavController()
        
        // Method 1: Direct navigation (simplest)
        navController.navigateToHome()
        
        // Method 2: Event handling (suitable for ViewModel scenarios)
        val event = NavigationEvent.NavigateToSettings
        // This is the call ExampleFragment's observer makes, with the event built here rather than
        // coming from AppViewModel.
        NavigationManager.handleNavigationEvent(navController, event)
        
        // Method 3: Safe navigation (recommended)
        navController.navigateSafe("home")
        
        // Method 4: Delayed navigation
        NavigationUtils.delayedNavigate(navController, "settings", 1000)
        
        // Method 5: Conditional navigation
        NavigationUtils.navigateIf(navController, "home", true)
        
        // Method 6: Safe back navigation
        NavigationUtils.navigateBackSafely(navController)
    }
}
