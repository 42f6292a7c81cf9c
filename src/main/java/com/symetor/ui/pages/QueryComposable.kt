/*
 * Builds the VOD library screen for a navigation destination from its back-stack entry. The
 * "query" argument string goes through argsToMap, then through JSON, to become a typed QueryState.
 * The screen fills the window below the status bar. The two animation scopes are passed down as
 * composition locals, so nested content can use them without taking extra parameters.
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import unnamed.QueryState

class QueryComposable(
    private val sharedTransitionScope: SharedTransitionScope,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // An absent "query" argument falls back to an empty string, so argsToMap always receives a
        // non-null value.
        val args = (backStackEntry.arguments?.getString("query") ?: "")
            .let { argsToMap(it) }
        // The route arguments are re-encoded as JSON so kson can decode the typed query state
        val query = kson.decodeFromString<QueryState>(Json.encodeToString(args))
        Box(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentAlignment = Alignment.TopStart
        ) {
            // Any nested content that reads LocalSharedScope or LocalAnimatedScope must be
            // composed inside this provider, or it will not see these scopes.
            CompositionLocalProvider(
                LocalSharedScope provides sharedTransitionScope,
                LocalAnimatedScope provides animatedScope
            ) {
                // A fresh QueryPageContent is created on each recomposition and invoked
                // immediately.
                QueryPageContent(query = query, navController = navController)()
            }
        }
    }
}
