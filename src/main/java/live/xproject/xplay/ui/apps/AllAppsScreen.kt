/*
 * Shows a screen with system-settings shortcuts above a grid of installed apps, and passes each
 * tap to Launcher. AllAppsScreen loads the app list once, off the main thread, into state that
 * starts as null. Until the list arrives the grid area shows a loading indicator; it then shows a
 * message if the list is empty and the grid otherwise. SystemChip and AppTile are the clickable
 * cells of the two sections. AppTile turns an entry's drawables into bitmaps once per package name
 * and falls back from banner to icon to a generic glyph.
 */
package live.xproject.xplay.ui.apps

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.Launcher
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurfaceElevated

@Composable
fun AllAppsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Null means not loaded yet, while an empty list means loaded with no apps. The when block
    // below relies on this difference to choose between the loading indicator and the "none"
    // message.
    var apps by remember { mutableStateOf<List<Launcher.AppEntry>?>(null) }
    // The Unit key runs the load once when the screen enters composition, not on each
    // recomposition. The IO dispatcher keeps the installedApps query off the main thread, and the
    // result is assigned back in the composition's scope.
    LaunchedEffect(Unit) {
        apps = withContext(Dispatchers.IO) { Launcher.installedApps(ctx) }
    }
    // While this screen is composed, system back goes to onBack, the same callback as the
    // on-screen back button.
    BackHandler(onBack = onBack)

    // Each triple holds a label resource, an icon and a Settings intent action, which
    // Launcher.openSystem receives on tap. The list order is the order of the chips.
    val sys = listOf(
        Triple(R.string.sys_wifi, Icons.Rounded.Wifi, android.provider.Settings.ACTION_WIFI_SETTINGS),
        Triple(R.string.sys_bluetooth, Icons.Rounded.Bluetooth, android.provider.Settings.ACTION_BLUETOOTH_SETTINGS),
        Triple(R.string.sys_display, Icons.Rounded.Tv, android.provider.Settings.ACTION_DISPLAY_SETTINGS),
        Triple(R.string.sys_sound, Icons.Rounded.VolumeUp, android.provider.Settings.ACTION_SOUND_SETTINGS),
        Triple(R.string.sys_apps, Icons.Rounded.Apps, android.provider.Settings.ACTION_APPLICATION_SETTINGS),
        Triple(R.string.sys_about, Icons.Rounded.Info, android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS),
        Triple(R.string.sys_all, Icons.Rounded.Settings, android.provider.Settings.ACTION_SETTINGS),
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(XBg)
            .statusBarsPadding()
            .padding(horizontal = 24.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(XSurfaceElevated)
                    .tvFocusBorder(12)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.ArrowBack, null, tint = XBlue)
            }
            Spacer(Modifier.width(12.dp))
            Text(stringResource(R.string.apps_title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(18.dp))
        Text(stringResource(R.string.system_settings), color = XMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Destructures each Triple. The label is resolved with stringResource inside the item,
            // so it follows the current locale.
            items(sys) { (lab, icon, action) ->
                SystemChip(stringResource(lab), icon) { Launcher.openSystem(ctx, action) }
            }
        }

        Spacer(Modifier.height(18.dp))
        Text(stringResource(R.string.apps_installed), color = XMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))

        // Binding to the local list allows a smart cast to non-null. The delegated apps property
        // cannot be smart-cast.
        when (val list = apps) {
            null -> LoadingState()
            else -> {
                if (list.isEmpty()) {
                    Text(stringResource(R.string.apps_none), color = XMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 20.dp))
                } else {
                    // Adaptive columns fit as many as the minimum width allows and then stretch
                    // them. For example, 700dp of width with the 108dp minimum gives 6 columns,
                    // because 6×108=648 fits and 7×108=756 does not, so each column is about
                    // 116.7dp.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(if (isTv()) 160.dp else 108.dp),
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                    ) {
                        // Lazy grid keys must be unique, so the list must not hold two entries
                        // with the same package name. Keying by package keeps item state tied to
                        // the app when the list changes.
                        items(list, key = { it.packageName }) { app ->
                            AppTile(app) { Launcher.launch(ctx, app.packageName) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SystemChip(label: String, icon: ImageVector, onClick: () -> Unit) {
    // Clip comes before background so the fill is rounded. Clickable comes before padding so the
    // padded area is tappable too.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(XSurfaceElevated)
            .tvFocusBorder(12)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = XBlue)
        Spacer(Modifier.width(8.dp))
        Text(label, color = Color.White, fontSize = 13.sp, maxLines = 1)
    }
}

@Composable
private fun AppTile(entry: Launcher.AppEntry, onClick: () -> Unit) {
    // Keyed on the package name, the conversion reruns only when the tile shows a different app.
    // runCatching turns any failure into null, which moves to the next fallback. 320×180 gives a
    // 16:9 bitmap.
    val bmp = remember(entry.packageName) {
        runCatching { entry.banner?.toBitmap(320, 180)?.asImageBitmap() }.getOrNull()
    }
    // The icon is rasterized at 96×96 and is used only when there is no banner bitmap.
    val icon = remember(entry.packageName) {
        runCatching { entry.icon?.toBitmap(96, 96)?.asImageBitmap() }.getOrNull()
    }
    Column(
        modifier = Modifier.padding(6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Every tile has the same 88dp height across the full column width, so rows line up
        // whether a tile shows a banner or an icon.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(XSurfaceElevated)
                .tvFocusBorder(12)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // Order of preference: a banner cropped to fill the box, then a 44dp icon, then a
            // muted generic glyph.
            when {
                bmp != null -> Image(bmp, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                icon != null -> Image(icon, null, modifier = Modifier.size(44.dp))
                else -> Icon(Icons.Rounded.Apps, null, tint = XMuted)
            }
        }
        // The label stays on one line and ends in an ellipsis, so long names do not change tile
        // height.
        Text(
            entry.label,
            color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 2.dp, top = 6.dp)
        )
    }
}
