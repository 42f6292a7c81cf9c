/*
 * Wraps the history page in an invokable object that keeps the navigation controller and forwards
 * it.
 */
package com.symetor.ui.pages

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

class HistoryPageContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke() {
        HistoryPage(navController = navController)
    }
}
