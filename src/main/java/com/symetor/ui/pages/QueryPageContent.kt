/*
 * Holds an already decoded query and the navigation controller, and renders the VOD library page
 * with both when invoked.
 */
package com.symetor.ui.pages

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import unnamed.QueryState

class QueryPageContent(
    private val query: QueryState,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke() {
        VodLibraryPage(query = query, navController = navController)
    }
}
