package com.torvodor.app.navigation.examples

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.torvodor.app.R
import com.torvodor.app.navigation.NavigationEvent
import com.torvodor.app.navigation.NavigationManager
import com.torvodor.app.navigation.navigateAndClear
import com.torvodor.app.navigation.navigateSafe
import com.torvodor.app.navigation.navigateToHome
import com.torvodor.app.navigation.navigateToSettings

/**
 * Example Fragment to demonstrate the use of navigation utilities
 */
class ExampleFragment : Fragment() {

    // Example 1: Direct navigation (simple way)
    private fun example1_DirectNavigation() {
        // Utility functions
        val navController = findNavController()
        // Two navigations run back to back; the second starts from wherever the first left the
        // controller.
        navController.navigateToHome()
        navController.navigateToSettings()
    }

    // Example 2: Event-driven navigation (for ViewModel scenarios)
    private fun example2_EventHandling() {
        val navController = findNavController()

        // Process navigation events from ViewModel
        val event = NavigationEvent.NavigateToSettings
        NavigationManager.handleNavigationEvent(navController, event)
    }

    // Example 3: Safe navigation (includes destination checking)
    private fun example3_SafeNavigation() {
        val navController = findNavController()

        // Safe navigation by route
        navController.navigateSafe("settings")
    }

    // Example 4: Navigate and clear back stack
    private fun example4_NavigateWithClear() {
        val navController = findNavController()
        navController.navigateAndClear("home", "settings")
    }

    // Example 5: Navigation in ViewModel (using LiveData)
    private fun example5_ViewModelNavigation() {
        // Passing the fragment scopes the ViewModel to this fragment, so it is not shared with the
        // activity or other fragments.
        val viewModel = ViewModelProvider(this).get(AppViewModel::class.java)

        // Observe navigation events
        viewModel.navigationEvent.observe(viewLifecycleOwner) { event ->
            val navController = findNavController()
            // viewLifecycleOwner is valid only while the view exists, so this must run after
            // onCreateView. A handled event is cleared to null, so re-observing replays nothing.
            event?.let {
                NavigationManager.handleNavigationEvent(navController, it)
                viewModel.onNavigationHandled()
            }
        }

        // Trigger navigation in ViewModel
        viewModel.navigateToSettings()
    }

    // Example 6: Button click navigation
    private fun example6_ButtonClickNavigation(navController: NavController) {
        // Assume you have buttons in your layout
        view?.findViewById<android.widget.Button>(R.id.single_ping_button)?.setOnClickListener { // 替换为你的按钮ID
            // view is null before onCreateView, so the listener is then silently never set. The
            // controller is captured when this method runs.
            navController.navigateSafe("settings")
        }
    }
}
