/*
 * Adds the HomeFragment and SettingsFragment destinations to a NavGraphBuilder under the string
 * routes from Routes; appNavGraph calls both private builders, so a graph built with it gains
 * these two routes.
 */
package com.torvodor.app.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.fragment.fragment
import com.torvodor.app.ui.HomeFragment
import com.torvodor.app.ui.SettingsFragment

/**
 * Extension functions for NavGraphBuilder
 */
fun NavGraphBuilder.appNavGraph(navController: NavController) {
    homeGraph(navController)
    settingsGraph(navController)
}

private fun NavGraphBuilder.homeGraph(navController: NavController) {
    fragment<HomeFragment>(Routes.HOME)
}

private fun NavGraphBuilder.settingsGraph(navController: NavController) {
    fragment<SettingsFragment>(Routes.SETTINGS)
}
