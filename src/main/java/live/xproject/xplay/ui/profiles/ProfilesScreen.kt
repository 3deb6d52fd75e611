/*
 * Shows the stored profiles as a grid of avatars where the user can enter a profile, add one
 * (while fewer than six exist) or open an editor to rename, recolor, change the avatar, toggle
 * kids mode, set a PIN or delete it. Profile and master-PIN data come in as flows from
 * ServiceLocator.profiles. Both selecting and editing pass through isLocked, which routes a locked
 * profile to MasterPinDialog first. That dialog accepts either the profile's own PIN or the master
 * PIN, then enters the profile or opens the editor depending on editAfterPin. The editor keeps its
 * own working copy of the fields and hands a finished Profile to onSave, but gallery and camera
 * images go to store.setAvatarFromUri as soon as they arrive.
 */
package live.xproject.xplay.ui.profiles

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.ProfileStore
import live.xproject.xplay.ui.components.MasterPinDialog
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

/** Who's watching? Tap a profile to enter; the + card adds one. */
@Composable
fun ProfilesScreen(onEnter: () -> Unit) {
    // The same store instance serves the flows below, the dialogs' add, update and delete calls,
    // and the avatar palette and new ids.
    val store = ServiceLocator.profiles
    val scope = rememberCoroutineScope()
    // Until each flow emits, the grid holds only the add card, master PIN is off and the master
    // PIN is empty, so isLocked locks only profiles with their own PIN during that first frame.
    val profiles by store.profiles.collectAsStateWithLifecycle(initialValue = emptyList())
    val masterPinEnabled by store.masterPinEnabled.collectAsStateWithLifecycle(initialValue = false)
    val masterPin by store.masterPin.collectAsStateWithLifecycle(initialValue = "")
    // A non-null editing value shows the edit dialog for that profile, and adding shows the add
    // dialog, so both dialogs can be driven independently.
    var editing by remember { mutableStateOf<Profile?>(null) }
    var adding by remember { mutableStateOf(false) }
    var pinFor by remember { mutableStateOf<Profile?>(null) }   // profile being unlocked via PIN
    var editAfterPin by remember { mutableStateOf(false) }      // the PIN unlock opens the editor instead of the profile

    // Keyed on Unit, so it runs once when the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { store.ensureDefault() }

    // Relocking happens synchronously before the coroutine starts, and onEnter runs inside the
    // coroutine only after setActive has returned.
    fun enter(p: Profile) {
        ParentalLock.relock()   // always require password after switching / PIN
        scope.launch { store.setActive(p.id); onEnter() }
    }
    // PIN-locked (or kids-excluded) profiles need the PIN first — the profile's own PIN or the MASTER PIN opens any of them
    fun isLocked(p: Profile): Boolean =
        !p.isKids && (p.pin.isNotEmpty() || (masterPinEnabled && masterPin.isNotEmpty()))
    // editAfterPin is reset to false here, so a PIN dialog that was opened by an earlier edit
    // request and is still pending cannot send a plain tap into the editor.
    fun onSelect(p: Profile) {
        if (isLocked(p)) { editAfterPin = false; pinFor = p } else enter(p)
    }
    // editing a PIN-locked profile needs the same PIN first
    fun onEditRequest(p: Profile) {
        // An unlocked profile opens the editor at once, and a locked one raises the PIN dialog
        // with the flag set. Kids profiles are never locked, so their editor is always open
        // without a PIN.
        if (isLocked(p)) { editAfterPin = true; pinFor = p } else editing = p
    }

    Box(Modifier.fillMaxSize().background(XBg), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.fillMaxSize().padding(top = 60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.whos_watching), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(28.dp))
            // The 560dp width minus 48dp of horizontal padding leaves 512dp, and four 120dp cells
            // plus three 8dp gaps take 504dp. A fifth cell would need 632dp, so the grid settles
            // on four columns of about 122dp each.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(120.dp), modifier = Modifier.width(560.dp),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Cells are addressed by position, and each one reads its profile from the current
                // list on every recomposition.
                items(profiles.size) { index ->
                    val p = profiles[index]
                    // the default profile (id "main") can't be deleted; the rest open the editor directly + can be removed
                    ProfileAvatar(p, onClick = { onSelect(p) }, onEdit = { onEditRequest(p) })
                }
                // Once six or more profiles exist, the add card is omitted from the grid.
                if (profiles.size < 6) item { AddAvatar(onClick = { adding = true }) }   // at most 6 profiles
            }
        }
    }

    // PIN-protected profile → enter its PIN (the profile's own, OR the master PIN, opens it) -> enter
    pinFor?.let { p ->
        MasterPinDialog(
            title = stringResource(R.string.enter_pin), confirmLabel = "OK",
            verify = { entered ->
                (p.pin.isNotEmpty() && entered == p.pin) ||
                    (masterPin.isNotEmpty() && entered == masterPin)
            },
            onDismiss = { pinFor = null; editAfterPin = false },
            onSuccess = {
                pinFor = null
                if (editAfterPin) { editAfterPin = false; editing = p } else enter(p)
            },
        )
    }

    // add a profile
    if (adding) ProfileEditorDialog(
        initial = Profile(store.newId(), "", color = store.avatarColors.random(), isKids = false, pin = ""),
        palette = store.avatarColors, canDelete = false,
        onDismiss = { adding = false },
        onSave = { p -> scope.launch { store.add(p) }; adding = false },
        onDelete = { },
    )

    // edit / delete an existing profile
    editing?.let { p ->
        ProfileEditorDialog(
            initial = p, palette = store.avatarColors, canDelete = p.id != "main",
            onDismiss = { editing = null },
            onSave = { np -> scope.launch { store.update(np) }; editing = null },
            onDelete = { scope.launch { store.delete(p) }; editing = null },
        )
    }
}

/** A built-in figure, else the custom-picked image if set, else the colored initial. */
@Composable
fun ProfileAvatarImage(p: Profile, size: Dp) {
    // The avatar string holds one of three forms: a "fig:" prefix means a built-in figure key, any
    // other non-blank value is read as a file path, and blank means the colored initial.
    if (p.avatar.startsWith("fig:")) {
        // resFor can return null, for example for an unknown key. The null case is handled below
        // by drawing the initial on the colored circle.
        val res = Avatars.resFor(p.avatar.removePrefix("fig:"))
        Box(Modifier.size(size).background(Color(p.color), CircleShape), Alignment.Center) {
            // The figure is drawn at 62% of the circle, so a 96dp avatar gets an icon of about
            // 59.5dp.
            if (res != null) Icon(painterResource(res), null, Modifier.size(size * 0.62f), tint = Color.White)
            else Text(p.name.trim().take(1).uppercase().ifBlank { "?" }, color = Color.White, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold)
        }
        // Returning here keeps the file-image and initial branches below from also drawing.
        return
    }
    // Any non-blank value without the figure prefix reaches this branch and is loaded by Coil as a
    // local File.
    if (p.avatar.isNotBlank()) {
        // Crop scaling fills the whole square before the circle clip, so non-square photos are not
        // letterboxed.
        AsyncImage(model = java.io.File(p.avatar), contentDescription = null,
            modifier = Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
        return
    }
    // The initial is the first character of the trimmed name, uppercased: "  anna" shows "A", and
    // a blank name shows "?". Font size is 42% of the size, so 40.32sp at 96dp.
    Box(Modifier.size(size).background(Color(p.color), CircleShape), Alignment.Center) {
        Text(p.name.trim().take(1).uppercase().ifBlank { "?" }, color = Color.White, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Only the 96dp circle and the pencil badge are clickable. The kids and lock badges are decoration
 * layered in the same Box.
 */
@Composable
internal fun ProfileAvatar(p: Profile, onClick: () -> Unit, onEdit: () -> Unit) {
    Column(Modifier.width(120.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(contentAlignment = Alignment.Center) {
            // The clip is applied before tvFocusBorder and clickable, so the click and focus area
            // follow the 96dp circle.
            Box(tvFocusBorder(Modifier.size(96.dp).clip(CircleShape), 48).clickable(onClick = onClick), Alignment.Center) {
                ProfileAvatarImage(p, 96.dp)
            }
            // The kids badge sits bottom-left and appears only for kids profiles.
            if (p.isKids) {
                Box(Modifier.align(Alignment.BottomStart).size(30.dp).background(Color(0xFF19C37D), CircleShape), Alignment.Center) {
                    Icon(Icons.Rounded.ChildCare, null, Modifier.size(18.dp), tint = Color.White)
                }
            }
            // The lock badge reflects only the profile's own PIN. A profile locked solely by the
            // master PIN still asks for a PIN in isLocked but shows no badge.
            if (!p.isKids && p.pin.isNotEmpty()) {
                Box(Modifier.align(Alignment.BottomEnd).size(28.dp).background(XSurfaceElevated, CircleShape), Alignment.Center) {
                    Icon(Icons.Rounded.Lock, null, Modifier.size(15.dp), tint = XMuted)
                }
            }
            // tap the little pencil to edit / delete this profile
            Box(tvFocusBorder(Modifier.align(Alignment.TopEnd).size(28.dp).background(XSurface, CircleShape), 14).clickable(onClick = onEdit), Alignment.Center) {
                Icon(Icons.Rounded.Edit, null, Modifier.size(15.dp), tint = XMuted)
            }
        }
        Spacer(Modifier.height(10.dp))
        // A blank name shows "-" under the avatar so the label row keeps its height.
        Text(if (p.name.isBlank()) "-" else p.name, color = Color.White, fontSize = 14.sp, maxLines = 1)
    }
}

/**
 * Uses the same 120dp column and 96dp circle as ProfileAvatar, so the add card lines up with the
 * avatars in the grid.
 */
@Composable
internal fun AddAvatar(onClick: () -> Unit) {
    Column(Modifier.width(120.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Only a 2dp outline is drawn, with no fill, which sets the add card apart from the filled
        // avatars.
        Box(tvFocusBorder(Modifier.size(96.dp).border(2.dp, XSurfaceElevated, CircleShape), 48).clickable(onClick = onClick), Alignment.Center) {
            Icon(Icons.Rounded.Add, null, Modifier.size(40.dp), tint = XMuted)
        }
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.add_profile), color = XMuted, fontSize = 14.sp, maxLines = 1)
    }
}

/** One avatar choice: a camera/gallery button, the colored initial or a built-in figure. */
@Composable
private fun AvatarPick(color: Color, selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    // An unselected choice gets a 0dp border, so its size is the same whether or not it is
    // selected.
    Box(
        tvFocusBorder(
            Modifier.size(48.dp).clip(CircleShape).background(color, CircleShape)
                .border(if (selected) 3.dp else 0.dp, XBlue, CircleShape), 24,
        ).clickable(onClick = onClick),
        Alignment.Center,
    ) { content() }
}

/** Add / edit a profile: name, color, KIDS toggle, and PIN protection. */
@Composable
private fun ProfileEditorDialog(
    initial: Profile, palette: List<Long>, canDelete: Boolean,
    onDismiss: () -> Unit, onSave: (Profile) -> Unit, onDelete: () -> Unit,
) {
    // remember has no key, so these working values are seeded from initial only when the dialog
    // first enters composition. Nothing reaches the store until Save passes them on.
    var name by remember { mutableStateOf(initial.name) }
    var color by remember { mutableStateOf(initial.color) }
    var isKids by remember { mutableStateOf(initial.isKids) }
    var pin by remember { mutableStateOf(initial.pin) }
    // This is the same three-form encoding that ProfileAvatarImage decodes.
    var avatar by remember { mutableStateOf(initial.avatar) }   // "" = colored initial, "fig:<key>" = built-in figure, else file path
    // scope serves the asynchronous avatar saves, and ctx supplies the cache directory and package
    // name for camera capture.
    val scope = rememberCoroutineScope(); val ctx = LocalContext.current
    val store = ServiceLocator.profiles
    // gallery picker → save as this profile's avatar
    val pickFromGallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { scope.launch { store.setAvatarFromUri(initial, it)?.let { p -> avatar = p } } }
    }
    // camera capture → save as this profile's avatar
    var pendingCamera by remember { mutableStateOf<Uri?>(null) }
    // The capture URI is read from pendingCamera when the result arrives. A cancelled capture (ok
    // false) or a missing URI leaves the avatar unchanged.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val out = pendingCamera
        // The store receives initial rather than the edited values. A null return leaves avatar as
        // it was, and otherwise the returned value becomes the avatar.
        if (ok && out != null) scope.launch { store.setAvatarFromUri(initial, out)?.let { avatar = it } }
    }
    // Creating the file, getting the URI and launching are wrapped in runCatching. The caller
    // ignores the Result, so any failure leaves the dialog as it was.
    fun launchCamera() = runCatching {
        // The millisecond timestamp gives each capture its own file name in the cache directory.
        val file = java.io.File(ctx.cacheDir, "cap_${System.currentTimeMillis()}.jpg")
        // The authority must match a FileProvider registered under packageName plus
        // ".fileprovider". Otherwise getUriForFile throws, and runCatching absorbs the exception.
        val out = androidx.core.content.FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        // pendingCamera is set before launch so the result callback can find the URI the camera
        // wrote to.
        pendingCamera = out; takePhoto.launch(out)
    }
    // canDelete is the only thing that picks between the edit and add titles.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = XSurface,
        title = { Text(stringResource(if (canDelete) R.string.edit_profile else R.string.add_profile), color = Color.White) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // live preview
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The preview draws the unsaved name, color and avatar through the same
                    // renderer as the grid. The isKids and PIN values are left out because they do
                    // not affect the drawing.
                    ProfileAvatarImage(initial.copy(name = name, color = color, avatar = avatar), 84.dp)
                }
                Spacer(Modifier.height(14.dp))
                // avatar – camera, gallery, the colored initial or a built-in figure
                Text(stringResource(R.string.choose_avatar), color = XMuted, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // The row scrolls sideways because the camera, gallery and initial choices plus
                // every figure can be wider than the dialog.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The camera and gallery buttons are never marked selected. A picked photo
                    // shows up only in the preview.
                    AvatarPick(XSurfaceElevated, false, onClick = { launchCamera() }) {
                        Icon(Icons.Rounded.PhotoCamera, null, Modifier.size(22.dp), tint = Color.White)
                    }
                    AvatarPick(XSurfaceElevated, false, onClick = {
                        pickFromGallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }) { Icon(Icons.Rounded.PhotoLibrary, null, Modifier.size(22.dp), tint = Color.White) }
                    // Choosing the initial clears avatar to blank, and this choice stays selected
                    // whenever avatar is blank.
                    AvatarPick(Color(color), selected = avatar.isBlank(), onClick = { avatar = "" }) {
                        Text(name.trim().take(1).uppercase().ifBlank { "?" }, color = Color.White, fontSize = 12.sp)
                    }
                    // Each figure is stored as "fig:" plus its key, and a figure is selected only
                    // when avatar equals exactly that string.
                    Avatars.figures.forEach { (figKey, figRes) ->
                        AvatarPick(Color(color), selected = avatar == "fig:$figKey", onClick = { avatar = "fig:$figKey" }) {
                            Icon(painterResource(figRes), null, Modifier.size(40.dp), tint = Color.White)
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                // The name is kept exactly as typed, including spaces. Trimming happens only where
                // the initial letter is taken.
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(stringResource(R.string.profile_name)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(14.dp))
                // profile color – the first 8 of the palette
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Only the first eight palette colors are offered. A color outside them,
                    // possible because new profiles take a random color from the whole palette,
                    // gets no white border until the user picks one.
                    palette.take(8).forEach { c ->
                        Box(tvFocusBorder(Modifier.size(30.dp).background(Color(c), CircleShape)
                            .border(if (c == color) 3.dp else 0.dp, Color.White, CircleShape), 15).clickable { color = c })
                    }
                }
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.kids_profile), color = Color.White, modifier = Modifier.weight(1f))
                    // Turning kids mode on clears the PIN, and turning it off does not bring the
                    // PIN back.
                    Switch(checked = isKids, onCheckedChange = { isKids = it; if (it) pin = "" },
                        colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = XBlue))
                }
                // The PIN field is hidden for kids profiles, which together with the switch above
                // keeps them PIN-free.
                if (!isKids) {
                    Spacer(Modifier.height(6.dp))
                    // A change is accepted only if the whole new text is at most four digits.
                    // "123" passes, while "12a" or "12345" is rejected and leaves the previous PIN
                    // in place. An empty text clears the PIN.
                    OutlinedTextField(value = pin, onValueChange = { if (it.length <= 4 && it.all(Char::isDigit)) pin = it },
                        label = { Text(stringResource(R.string.set_pin)) }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.fillMaxWidth())
                }
                // Delete hands straight to onDelete with no confirmation step in this dialog.
                // Closing the dialog is left to the caller.
                if (canDelete) { Spacer(Modifier.height(8.dp)); TextButton(onClick = onDelete) { Text(stringResource(R.string.delete), color = XMuted) } }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(initial.copy(name = name, color = color, isKids = isKids, pin = pin, avatar = avatar)) }) { Text(stringResource(R.string.save), color = Color.White) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel), color = Color.White) } },
    )
}
