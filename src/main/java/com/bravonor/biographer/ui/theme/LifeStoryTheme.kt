/*
 * Supplies the app's Material 3 theme: fixed light and dark color schemes, one type scale and one
 * set of corner shapes, all held in private top-level values. The composable picks a color scheme
 * from a flag that defaults to the system dark setting. It then wraps its content in MaterialTheme
 * with these values, so Material components beneath it read them.
 */
package com.bravonor.biographer.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each role is paired with an on-role color for text and icons drawn on it; roles not listed keep
 * the lightColorScheme defaults.
 */
private val LifeStoryLightColors = lightColorScheme(
    primary = Color(0xFFD73A49),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFFFDAD9),
    onPrimaryContainer = Color(0xFF410006),
    secondary = Color(0xFF2563EB),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFDCE8FF),
    onSecondaryContainer = Color(0xFF001A43),
    tertiary = Color(0xFF1D8F5A),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFCBF2DC),
    onTertiaryContainer = Color(0xFF002112),
    background = Color(0xFFFFFBFF),
    onBackground = Color(0xFF111111),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF111111),
    surfaceVariant = Color(0xFFF2F2F7),
    onSurfaceVariant = Color(0xFF30343A),
    outline = Color(0xFF7A7F87),
    error = Color(0xFFBA1A1A),
    onError = Color(0xFFFFFFFF)
)

/**
 * Sets the same roles as the light scheme, so switching schemes never leaves a role customised in
 * only one mode.
 */
private val LifeStoryDarkColors = darkColorScheme(
    primary = Color(0xFFFF8A8A),
    onPrimary = Color(0xFF5F1218),
    primaryContainer = Color(0xFF8A212C),
    onPrimaryContainer = Color(0xFFFFDAD9),
    secondary = Color(0xFF9FC2FF),
    onSecondary = Color(0xFF002E69),
    secondaryContainer = Color(0xFF004493),
    onSecondaryContainer = Color(0xFFDCE8FF),
    tertiary = Color(0xFF8DDBAE),
    onTertiary = Color(0xFF003920),
    tertiaryContainer = Color(0xFF005232),
    onTertiaryContainer = Color(0xFFCBF2DC),
    background = Color(0xFF090909),
    onBackground = Color(0xFFFFFFFF),
    surface = Color(0xFF121212),
    onSurface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFF1F2230),
    onSurfaceVariant = Color(0xFFD8DCE5),
    outline = Color(0xFF9097A1),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005)
)

/**
 * Only five text styles are overridden; other Typography slots keep Material defaults, and styles
 * without a fontWeight use the default weight.
 */
private val LifeStoryTypography = Typography(
    headlineSmall = TextStyle(
        fontSize = 34.sp,
        lineHeight = 40.sp,
        fontWeight = FontWeight.SemiBold
    ),
    titleLarge = TextStyle(
        fontSize = 28.sp,
        lineHeight = 34.sp,
        fontWeight = FontWeight.SemiBold
    ),
    bodyLarge = TextStyle(
        fontSize = 17.sp,
        lineHeight = 24.sp
    ),
    bodyMedium = TextStyle(
        fontSize = 16.sp,
        lineHeight = 22.sp
    ),
    labelLarge = TextStyle(
        fontSize = 16.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.SemiBold
    )
)

/**
 * Corner radii grow from 14 to 22 to 30 dp; the extra-small and extra-large shapes keep Material
 * defaults.
 */
private val LifeStoryShapes = Shapes(
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(22.dp),
    large = RoundedCornerShape(30.dp)
)

@Composable
fun LifeStoryTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Because darkTheme is a parameter, a caller can force either scheme regardless of the system
    // setting.
    val colorScheme = if (darkTheme) LifeStoryDarkColors else LifeStoryLightColors
    // Shapes and typography are the same in both modes; only the color scheme changes.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = LifeStoryShapes,
        typography = LifeStoryTypography,
        content = content
    )
}
