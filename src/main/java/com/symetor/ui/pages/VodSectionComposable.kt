/*
 * Builds a single VOD section screen from a navigation back-stack entry. It follows the same
 * argument path as the query screen: the "query" string is parsed by argsToMap, encoded to JSON
 * and decoded by kson into a VodSection. The content is then placed in a full-size box padded
 * below the status bar, with the transition scopes provided as composition locals.
 */
package com.symetor.ui.pages

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.symetor.config.argsToMap
import com.symetor.config.kson
import com.symetor.data.vmodel.VodSection
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class VodSectionComposable(
    private val sharedTransitionScope: SharedTransitionScope,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument becomes an empty string, so parsing always starts from a non-null
        // value.
        val args = (backStackEntry.arguments?.getString("query") ?: "")
            .let { argsToMap(it) }
        // The route arguments are re-encoded as JSON so kson can decode the typed section
        val section = kson.decodeFromString<VodSection>(Json.encodeToString(args))
        Box(
            modifier = Modifier.fillMaxSize().statusBarsPadding(), contentAlignment = Alignment.TopStart
        ) {
            // VodSectionContent and anything it composes can read both animation scopes only
            // inside this provider.
            CompositionLocalProvider(
                LocalSharedScope provides sharedTransitionScope,
                LocalAnimatedScope provides animatedScope
            ) {
                // The section and the controller are passed positionally, in that order.
                VodSectionContent(section, navController)
            }
        }
    }

}
