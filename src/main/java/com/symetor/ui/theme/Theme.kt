/*
 * Defines the app's palette and sizes as top-level values, and wraps content in a MaterialTheme.
 * Nb_mobileTheme picks one colour scheme from three sources: the platform's dynamic scheme when
 * asked for on Android 12 or later, otherwise the fixed dark or light scheme built from these
 * colours. Typography is always the default Material set.
 */
package com.symetor.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Colours
val accentColor = Color(0xFFFB7299)
// Accent text on the light page background (headings, the playing episode); darker than accentColor.
val accentBgTextColor = Color(0xFFC2185B)
val InfoColor = Color(0xFF8A8A8A)
val defaultTagBgColor = Color(0xFF9E9E9E)
val lightAppBgColor = Color(0xFFF6F7F9)
val lightAppBarBgColor = Color(0xFFFFFFFF)
val lightAppBarTextColor = Color(0xFF1F1F1F)
val darkDefaultTextColor = Color(0xFFE6E6E6)
val darkNormalButtonBgColor = Color(0xFF3A3A3C)
/**
 * The alpha byte 0xCC makes dividers about 80% opaque.
 */
val dividerColor = Color(0xCC1C1C1E)

// Sizes
val contentPadding = 12.dp
val CardItemSpacing = 6.dp
val componentsRadius = 8.dp

val typographic = Typography()

private val LightColors = lightColorScheme(
    primary = accentColor,
    onPrimary = Color.White,
    background = lightAppBgColor,
    surface = lightAppBarBgColor,
    onSurface = lightAppBarTextColor,
)

/**
 * Only primary, onPrimary and onSurface are set, so background and surface keep the
 * darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = accentColor,
    onPrimary = Color.White,
    onSurface = darkDefaultTextColor,
)

/**
 * dynamicColor defaults to false, so callers get the fixed schemes unless they opt in.
 */
@Composable
fun Nb_mobileTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // The dynamic scheme functions need API 31 (S). Older devices fall through to the fixed
        // schemes even when dynamicColor is true.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, typography = typographic, content = content)
}
