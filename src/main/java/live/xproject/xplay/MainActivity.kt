package live.xproject.xplay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import live.xproject.xplay.core.BrandCache
import live.xproject.xplay.core.Launcher
import live.xproject.xplay.core.LocaleManager
import live.xproject.xplay.ui.player.PlayerKeys
import live.xproject.xplay.ui.theme.XPlayTheme

/** Single-activity host: installs the splash screen, enables edge-to-edge content, applies the
 *  cached brand, then shows the XPlay UI */
class MainActivity : ComponentActivity() {

    /** A home Intent delivered to the running activity: push a tick so the UI returns to home. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent() calls see this delivery, not the one
        // that first launched the activity.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_FROM_HOME, false)) {
            // elapsedRealtime only increases, so each press gives a larger tick than the one
            // already handled. homePressNavigation relies on that to act once per press.
            Launcher.homePresses.value = SystemClock.elapsedRealtime()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping here, before any resources load, makes them resolve in the chosen app locale.
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Physical remote/keyboard → in-app actions, only while the matching handler is set
        val k = PlayerKeys
        if (k.onDigit != null && keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            // KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_7 maps to digit 7.
            k.onDigit?.invoke(keyCode - KeyEvent.KEYCODE_0); return true
        }
        if (k.onChannel != null && keyCode == KeyEvent.KEYCODE_CHANNEL_UP) { k.onChannel?.invoke(1); return true }
        if (k.onChannel != null && keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) { k.onChannel?.invoke(-1); return true }
        if (k.onLastChannel != null && keyCode == KeyEvent.KEYCODE_LAST_CHANNEL) { k.onLastChannel?.invoke(); return true }
        // While watching, up/down change channel on live items and volume otherwise. Left/right
        // change volume on live items and seek otherwise. The key is consumed even if that handler
        // is null.
        if (k.watching) when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (k.isLive) k.onChannel?.invoke(1) else k.onVolume?.invoke(1); return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (k.isLive) k.onChannel?.invoke(-1) else k.onVolume?.invoke(-1); return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (k.isLive) k.onVolume?.invoke(-1) else k.onSeek?.invoke(-1); return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (k.isLive) k.onVolume?.invoke(1) else k.onSeek?.invoke(1); return true
            }
            // OK / Center / Enter → channel bar; falls back to the controls overlay
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                (k.onChannelBar ?: k.onShowControls)?.invoke(); return true
            }
            KeyEvent.KEYCODE_MENU -> { k.onShowControls?.invoke(); return true }
        }
        // Keys not matched above keep the default handling.
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen() // must be called before super.onCreate()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Applied before setContent so the first composition already uses the cached brand.
        BrandCache.apply(this) // instant first paint from the last known brand
        setContent {
            XPlayTheme {
                MainActivityContent()
            }
        }
    }

    companion object {
        const val EXTRA_FROM_HOME = "xp_from_home"
    }
}
