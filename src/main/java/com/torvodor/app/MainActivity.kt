/*
 * Hosts the app's navigation. onCreate inflates the layout, then finds the NavHostFragment and
 * connects its NavController to the action bar, the bottom navigation and a NavigationHelper. From
 * then on, up, back and the settings menu item are all answered by that controller, either
 * directly or through the helper.
 */
package com.torvodor.app

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torvodor.app.navigation.NavigationHelper
import com.torvodor.app.navigation.navigateToSettings

/**
 * Main activity hosting the navigation graph with an action bar and bottom navigation
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set only after the NavHostFragment lookup succeeds; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var navController: NavController
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Decides in onBackPressed whether the controller pops an entry or the default back behaviour
     * runs.
     */
    private lateinit var navigationHelper: NavigationHelper

    companion object {
        private const val TAG = "MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must come after setContentView, because it looks up nav_host_fragment and
        // bottom_navigation in the inflated layout.
        setupNavigation()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Falls back to the default up handling when the controller has nothing to pop.
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        // handleBackPressed returns false when there is no previous back stack entry, so on the
        // first screen the activity's own back handling runs instead.
        if (!navigationHelper.handleBackPressed()) {
            super.onBackPressed()
        }
    }

    private fun setupNavigation() {
        // Safe cast with early return: if the view is missing or is not a NavHostFragment, none of
        // the lateinit fields are assigned.
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as? NavHostFragment
            ?: return

        navController = navHostFragment.navController
        navigationHelper = NavigationHelper(navController)

        // Define top-level destinations
        val topLevelDestinations = setOf(
            R.id.homeFragment,
            R.id.settingsFragment
        )

        // Configure AppBar
        appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinations)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        // Setup ActionBar with NavController
        setupActionBarWithNavController(navController, appBarConfiguration)

        // Setup BottomNavigationView
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Selecting a bottom item navigates to the destination whose id matches the item's id.
        bottomNav.setupWithNavController(navController)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            menuInflater.inflate(R.menu.activity_main_menu, it)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                // navigateToSettings does nothing if settings is already the current route;
                // returning true marks the item as handled.
                navController.navigateToSettings()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
