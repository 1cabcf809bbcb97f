/*
 * Exercises navigation on the NavController of a freshly launched MainActivity: bottom bar, menu,
 * up and back, NavigationManager, the extensions and NavigationHelper, appNavGraph and the example
 * classes. Results are read as the routes on the back stack, which shows which calls push an entry
 * and which are skipped.
 */
package com.torvodor.app.navigation

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torvodor.app.R
import com.torvodor.app.idleMain
import com.torvodor.app.launchMain
import com.torvodor.app.navController
import com.torvodor.app.navigation.examples.AppViewModel
import com.torvodor.app.navigation.examples.ChainedNavigationExample
import com.torvodor.app.navigation.examples.CompleteUsageExample
import com.torvodor.app.navigation.examples.ConditionalNavigationExample
import com.torvodor.app.navigation.examples.ConditionalNavigationExample.User
import com.torvodor.app.navigation.examples.NavigationUtils
import com.torvodor.app.ui.HomeFragment
import com.torvodor.app.ui.SettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /**
     * JUnit builds a new instance for each test, so every test starts on a fresh activity showing
     * Home.
     */
    private val controller = launchMain()
    private val activity = controller.get()
    private val nav = activity.navController
    private val bottomBar = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)

    /** The routes on the back stack, bottom first. */
    private fun stack() = nav.currentBackStack.value.mapNotNull { it.destination.route }

    /**
     * Idling first lets queued fragment transactions commit; the nav host marks the destination's
     * fragment as its primary navigation fragment.
     */
    private fun shownFragment(): Any? {
        idleMain()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    @Test
    fun bottomBarSwitchesScreensWithoutStackingThem() {
        // Settings, Home, Settings: if each selection pushed an entry the stack would end home,
        // settings, home, settings, but it ends home, settings.
        for ((item, fragment) in listOf(R.id.settingsFragment to SettingsFragment::class, R.id.homeFragment to HomeFragment::class,
                R.id.settingsFragment to SettingsFragment::class)) {
            bottomBar.selectedItemId = item
            assertTrue(fragment.isInstance(shownFragment()))
            assertEquals(item, nav.currentDestination?.id)
            assertEquals(item, bottomBar.selectedItemId)
        }
        assertEquals(listOf("home", "settings"), stack())
    }

    @Test
    fun optionsMenuOpensSettingsOnce() {
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertTrue(shownFragment() is SettingsFragment)
        // A second click while Settings is showing adds no entry.
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals(listOf("home", "settings"), stack())
    }

    @Test
    fun upAndBackReturnHomeAndBackOnHomeLeavesTheActivity() {
        nav.navigateToSettings()
        assertTrue(activity.onSupportNavigateUp())
        assertTrue(shownFragment() is HomeFragment)
        nav.navigateToSettings()
        // The first back only pops Settings; the second, with Home alone on the stack, is left to
        // the activity, which finishes.
        activity.onBackPressed()
        assertEquals(listOf("home"), stack())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun navigationManagerSkipsTheCurrentAndUnknownRoutesAndClearsUpToPopUpTo() {
        // Both are skipped: Home is already current, and the second route is not in the graph.
        NavigationManager.navigateSafe(nav, Routes.HOME)
        NavigationManager.navigateSafe(nav, "nowhere")
        assertEquals(listOf("home"), stack())

        NavigationManager.handleNavigationEvent(nav, NavigationEvent.NavigateToSettings)
        // NavigateToRoute to Home pushes a new Home above Settings rather than popping back to the
        // first one.
        NavigationManager.handleNavigationEvent(nav, NavigationEvent.NavigateToRoute(Routes.HOME))
        assertEquals(listOf("home", "settings", "home"), stack())
        NavigationManager.handleNavigationEvent(nav, NavigationEvent.NavigateUp)
        assertEquals(listOf("home", "settings"), stack())
        NavigationManager.handleNavigationEvent(nav, NavigationEvent.NavigateToHome)
        assertEquals(listOf("home", "settings", "home"), stack())

        // From home, settings, home, clearing up to Home inclusively and then going to Settings
        // leaves home, settings.
        NavigationManager.navigateWithClear(nav, Routes.SETTINGS, popUpTo = Routes.HOME, inclusive = true)
        assertEquals(listOf("home", "settings"), stack())
        // Without inclusive the Settings entry stays and Home is pushed above it.
        NavigationManager.navigateWithClear(nav, Routes.HOME, popUpTo = Routes.SETTINGS)
        assertEquals(listOf("home", "settings", "home"), stack())
    }

    @Test
    fun extensionsAndHelperWorkOnTheActivitysController() {
        val helper = NavigationHelper(nav)
        assertFalse(helper.handleBackPressed())
        nav.navigateToSettings()
        // Skipped because Settings is already current, so only one Settings entry exists.
        nav.navigateSafe(Routes.SETTINGS)
        assertEquals("settings", helper.getCurrentRoute())
        assertTrue(helper.isAtTopDestination(Routes.SETTINGS) && !helper.isAtTopDestination(Routes.HOME))
        // The up item pops to Home; the settings menu id is not one the helper handles.
        assertTrue(helper.handleMenuItemClick(android.R.id.home))
        assertEquals(listOf("home"), stack())
        assertFalse(helper.handleMenuItemClick(R.id.action_settings))

        nav.navigateToSettings()
        nav.navigateToHome()
        // From home, settings, home this pops down to Settings, and navigating to Settings adds no
        // second copy.
        nav.navigateAndClear(Routes.SETTINGS, popUpTo = Routes.SETTINGS)
        assertEquals(listOf("home", "settings"), stack())
        assertTrue(helper.handleBackPressed())
        assertEquals(listOf("home"), stack())
    }

    @Test
    fun appNavGraphRegistersBothFragmentsUnderTheirRoutes() {
        // Replaces the graph with one built only by appNavGraph, so both screens come from its
        // registrations.
        nav.graph = nav.createGraph(startDestination = Routes.HOME) { appNavGraph(nav) }
        assertTrue(shownFragment() is HomeFragment)
        nav.navigateToSettings()
        assertTrue(shownFragment() is SettingsFragment)
    }

    @Test
    fun viewModelLoginAndLogoutSetStateAndEvents() {
        val viewModel = AppViewModel()
        // A successful login sets loginSuccess and asks for Home; logout clears the flag and asks
        // to navigate up.
        ChainedNavigationExample(viewModel).loginFlow()
        assertEquals(true, viewModel.loginSuccess.value)
        assertEquals(NavigationEvent.NavigateToHome, viewModel.navigationEvent.value)
        viewModel.logout()
        assertEquals(false to NavigationEvent.NavigateUp, viewModel.loginSuccess.value to viewModel.navigationEvent.value)

        val failed = AppViewModel().apply { login("user", "") }
        assertEquals(false, failed.loginSuccess.value)
        assertNull(failed.navigationEvent.value)
    }

    @Test
    fun conditionalNavigationFollowsUserAndPermission() {
        val example = ConditionalNavigationExample(nav)
        // A user whose flag is false goes to Settings, while one whose flag is true goes to Home,
        // as does no user at all.
        for ((user, route) in listOf(User("1", "a", false) to "settings", null to "home",
                User("1", "a", false) to "settings", User("1", "a", true) to "home")) {
            example.navigateBasedOnUserState(user)
            assertEquals(route, nav.currentDestination?.route)
        }
        example.navigateIfPermitted(Routes.SETTINGS, true)
        assertEquals("settings", nav.currentDestination?.route)
        // A refused navigation does not stay on Settings; it moves to Home.
        example.navigateIfPermitted(Routes.SETTINGS, false)
        assertEquals("home", nav.currentDestination?.route)
    }

    @Test
    fun completeUsageExampleRunsOnAShownFragmentsController() {
        CompleteUsageExample().demonstrateNavigation(shownFragment() as Fragment)
        assertEquals(listOf("home", "settings"), stack())
    }

    @Test
    fun navigationUtilsDelayConditionAndSafeBack() {
        assertFalse(NavigationUtils.navigateBackSafely(nav))
        NavigationUtils.navigateIf(nav, Routes.SETTINGS, false)
        NavigationUtils.delayedNavigate(nav, Routes.SETTINGS, 500)
        // The delayed navigation is posted to the main looper, whose clock Robolectric holds
        // still: Home at 499 ms, Settings at exactly 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertEquals("home", nav.currentDestination?.route)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals("settings", nav.currentDestination?.route)
        // Pushes Home above Settings, so the safe back pops it and returns true.
        NavigationUtils.navigateIf(nav, Routes.HOME, true)
        assertTrue(NavigationUtils.navigateBackSafely(nav))
        assertEquals(listOf("home", "settings"), stack())
    }
}
