/*
 * Builds one fixed dark Material 3 color scheme from the brand colors below and applies it through
 * LgTheme, so nested composables read these colors from MaterialTheme.colorScheme.
 */
package app.velvalia.video.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 品牌绿色深色主题
val GreenPrimary = Color(0xFF1DB87A)
val GreenDeep    = Color(0xFF0F6E56)
val BgDark       = Color(0xFF0E1512)
val CardDark     = Color(0xFF182019)
val TextGray     = Color(0xFF9CA8A0)

/**
 * Color roles not named here keep the darkColorScheme defaults, and every LgTheme call shares this
 * single scheme.
 */
private val Scheme: ColorScheme = darkColorScheme(
    primary = GreenPrimary,
    onPrimary = Color.White,
    secondary = GreenDeep,
    background = BgDark,
    onBackground = Color(0xFFE8F0EB),
    surface = CardDark,
    onSurface = Color(0xFFE8F0EB),
    surfaceVariant = Color(0xFF223026),
)

@Composable
fun LgTheme(content: @Composable () -> Unit) {
    // The system light or dark setting is not checked, so this dark scheme always applies.
    MaterialTheme(colorScheme = Scheme, content = content)
}
