package com.torvodor.app.navigation.examples

/**
 * Example: Chained navigation
 */
class ChainedNavigationExample(private val viewModel: AppViewModel) {
    
    /**
     * Navigation happens only if some UI layer observes viewModel.navigationEvent; nothing here
     * does.
     */
    fun loginFlow() {
        // 1. Check credentials
        viewModel.login("user", "password")
        
        // 2. If successful, navigate to home (auto-executed)
        // Navigation Event has been set up in ViewModel
    }
}
