package com.torvodor.app.navigation.examples

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torvodor.app.navigation.NavigationEvent

class AppViewModel : ViewModel() {
    
    // Navigation event for UI layer
    private val _navigationEvent = MutableLiveData<NavigationEvent?>()
    /**
     * LiveData keeps the last event and replays it to every new observer, so the observer calls
     * onNavigationHandled once it has navigated, and a recreated view receives null.
     */
    val navigationEvent: LiveData<NavigationEvent?> = _navigationEvent

    fun onNavigationHandled() {
        _navigationEvent.value = null
    }
    
    // Example states
    private val _loginSuccess = MutableLiveData<Boolean>()
    val loginSuccess: LiveData<Boolean> = _loginSuccess
    
    /**
     * Example: Navigate to home
     */
    fun navigateToHome() {
        // Setting value must happen on the main thread; active observers are notified
        // synchronously.
        _navigationEvent.value = NavigationEvent.NavigateToHome
    }
    
    /**
     * Example: Navigate to settings
     */
    fun navigateToSettings() {
        _navigationEvent.value = NavigationEvent.NavigateToSettings
    }
    
    /**
     * Example: Navigate back
     */
    fun navigateBack() {
        _navigationEvent.value = NavigationEvent.NavigateUp
    }
    
    /**
     * Example: Navigate to custom route
     */
    fun navigateToRoute(route: String) {
        _navigationEvent.value = NavigationEvent.NavigateToRoute(route)
    }
    
    /**
     * Example: Navigation after login
     */
    fun login(username: String, password: String) {
        // Simulate login logic
        if (username.isNotEmpty() && password.isNotEmpty()) {
            // Set before navigating so loginSuccess observers see true before the NavigateToHome
            // event is dispatched.
            _loginSuccess.value = true
            navigateToHome()
        } else {
            // Only an empty field fails. Failure emits no navigation event.
            _loginSuccess.value = false
        }
    }
    
    /**
     * Example: Navigation after logout
     */
    fun logout() {
        // Clear session
        _loginSuccess.value = false
        // Logout only emits NavigateUp and opens no specific route.
        navigateBack()
    }
}
