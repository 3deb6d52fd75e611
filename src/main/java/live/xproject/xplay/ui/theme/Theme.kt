package live.xproject.xplay.ui.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.components.XpIndication

/**
 * A Material 3 *dark* colour scheme. The brand accent and panel colours are live [Color] states,
 * so every screen (which reads [XBlue] and the other tokens) re-skins when they change.
 */
private val accentState = mutableStateOf<Color?>(null)       // null = bundled default
private val accentBrightState = mutableStateOf<Color?>(null) // explicit; otherwise derived in setBrandAccent
val XBlueDeep = Color(0xFF123A8C)                            // fixed — not affected by the live brand

/** Default (no-branding) panel background. */
val DEFAULT_BG = Color(0xFF0A0E17)

// Theme/brand colours are read straight from the state-backed vals below EVERY recomposition (never
// pinned into a remember{} scheme) so a live switch re-skins the whole app instantly.

/** Brand accent. Falls back to #2B6FF0 when nothing is set. */
val XBlue: Color get() = accentState.value ?: Color(0xFF2B6FF0)
/** Accent highlight. Falls back to #3D8BFF when nothing is set. */
val XBlueBright: Color get() = accentBrightState.value ?: Color(0xFF3D8BFF)
/**
 * Set (or reset) the accent + its highlight.
 * A null [brightResolved] is derived as the accent lifted 16% toward white.
 */
fun setBrandAccent(c: Color?, brightResolved: Color? = null) {
    // Example: #2B6FF0 with no explicit highlight gives about #4D86F2, each channel moved 16% of
    // its distance to 1.0. Alpha is forced to 1. A null accent clears both, restoring the
    // defaults.
    accentState.value = c
    accentBrightState.value = brightResolved
        ?: c?.let { a -> Color(a.red + (1f - a.red) * 0.16f, a.green + (1f - a.green) * 0.16f, a.blue + (1f - a.blue) * 0.16f, 1f) }
}

/** Palette tokens — the bundled defaults, replaced at runtime when a custom theme's panel
 *  colours are set (see [setBrandTheme]); null = keep these defaults. */
val XBg: Color get() = bgState.value ?: DEFAULT_BG
val XSurface: Color get() = surfaceState.value ?: Color(0xFF121826)
val XSurfaceElevated: Color get() = surface2State.value ?: Color(0xFF1B2334)
val XOnSurface: Color get() = textState.value ?: Color(0xFFEAF0FF)
val XMuted: Color get() = mutedState.value ?: Color(0xFF8A96B2)
/**
 * Only surface2 drives the divider, as surface2 lifted 14% toward white. Otherwise the fixed
 * default applies.
 */
val XDivider: Color get() = surface2State.value?.let { s -> Color(s.red + (1f - s.red) * 0.14f, s.green + (1f - s.green) * 0.14f, s.blue + (1f - s.blue) * 0.14f, 1f) } ?: Color(0xFF232C40)

/**
 * Apply a preset theme's panel colours (bg / surface / surface2 / text / muted). A NULL field
 * falls back to the default, and an all-null set reverts to the default panel.
 */
fun setBrandTheme(bg: Color?, surface: Color?, surface2: Color?, text: Color?, muted: Color?) {
    // Each call overwrites all five tokens with no per-field update, so a caller must pass every
    // colour it wants to keep.
    bgState.value = bg
    surfaceState.value = surface
    surface2State.value = surface2
    textState.value = text
    mutedState.value = muted
}
private val bgState = mutableStateOf<Color?>(null)
private val surfaceState = mutableStateOf<Color?>(null)
private val surface2State = mutableStateOf<Color?>(null)
private val textState = mutableStateOf<Color?>(null)
private val mutedState = mutableStateOf<Color?>(null)

/** Plain white, for text on the panel colours. */
val XWhite = Color.White

/** Material 3's default type scale; the app-wide text scale is applied in [XPlayTheme]. */
val XPlayTypography = Typography()

/** Fixed two-stop brand gradient; not affected by the live accent. */
val XBrandGradient: Brush = Brush.linearGradient(
    listOf(Color(0xFF3D8BFF), Color(0xFF1B49B0)),
)

/**
 * This is a function, not a stored scheme, so each call reads the current state values and the
 * composition calling it tracks them.
 */
private fun xplayColors(): ColorScheme = darkColorScheme(
    primary = XBlue,
    onPrimary = Color.White,
    secondary = XBlueBright,
    background = XBg,
    onBackground = XOnSurface,
    surface = XSurface,
    onSurface = XOnSurface,
    surfaceVariant = XSurfaceElevated,
    outline = XDivider,
)

/**
 * Wraps content in [MaterialTheme] with the XPlay dark colour scheme and the [XPlayTypography]
 * typography scale, and applies the app-wide text scale and indication.
 */
@Composable
fun XPlayTheme(content: @Composable () -> Unit) {
    // The result is not used: the app always renders dark.
    isSystemInDarkTheme()
    // When a branded accent is set, it replaces both primary and secondary, so the lighter
    // XBlueBright does not reach the scheme's secondary.
    val brandedAccent = BrandState.accent
    // Read the live accent directly (not pinned in a remember) so a change re-skins everything at once.
    val scheme = xplayColors().let {
        if (brandedAccent != null) it.copy(primary = brandedAccent, secondary = brandedAccent) else it
    }
    // Global app text-scale: multiply the whole UI's font size by overriding LocalDensity.fontScale,
    // clamped to 0.6–1.4. 1.0 = unchanged. The pref is collected live, so a change recomposes here.
    val textScaleMult by ServiceLocator.appPrefs.textScale
        .collectAsStateWithLifecycle(initialValue = 1f)
    // This is read outside the provider below, so the multiplier applies once to the parent's font
    // scale rather than compounding.
    val baseDensity = LocalDensity.current
    MaterialTheme(colorScheme = scheme, typography = XPlayTypography) {
        // Example: a system font scale of 1.15 with a stored multiplier of 2.0 is clamped to 1.4,
        // giving 1.61. XpIndication replaces the default indication for everything inside.
        CompositionLocalProvider(
            LocalDensity provides Density(
                density = baseDensity.density,
                fontScale = baseDensity.fontScale * textScaleMult.coerceIn(0.6f, 1.4f),
            ),
            LocalIndication provides XpIndication,
            content = content,
        )
    }
}
