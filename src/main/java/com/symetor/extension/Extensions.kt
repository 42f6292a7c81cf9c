package com.symetor.extension

import android.content.Context
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

fun getVersionName(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

/** [base] followed by [ifTrue] when [condition] holds, else by [ifFalse]. */
fun ifElse(base: Modifier, condition: Boolean, ifTrue: Modifier, ifFalse: Modifier): Modifier =
    base.then(if (condition) ifTrue else ifFalse)

/** Navigates to [route]; a route the graph does not hold is ignored instead of throwing. */
fun NavController.safeNavigate(route: String) {
    try {
        navigate(route)
    } catch (_: IllegalArgumentException) {
    }
}

/** Pops the top entry only when there is one below it to return to. */
fun NavController.safeNavigateBack(): Boolean =
    previousBackStackEntry != null && popBackStack()
