package live.xproject.xplay.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.data.model.UserInfo
import live.xproject.xplay.data.prefs.AppPrefs
import live.xproject.xplay.data.prefs.ProfileStore
import live.xproject.xplay.data.prefs.RecVolume
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.theme.BrandState
import live.xproject.xplay.ui.theme.setBrandAccent
import kotlin.math.abs

/**
 * Top-level helpers of the settings screen: small state readers and writers,
 * and the callbacks that save preferences, relock the parental lock and
 * apply the brand accent.
 */

private fun readFlag13(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag14(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readUserInfo16(state: MutableState<UserInfo>): UserInfo {
    return state.value
}

private fun readFlag19(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag20(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag22(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag23(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag26(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag27(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readVolumes29(state: MutableState<List<RecVolume>>): List<RecVolume> {
    return state.value
}

private fun readFlag34(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag35(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag43(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag44(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag48(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag49(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun callback61(scope: CoroutineScope, store: ProfileStore, state: MutableState<Boolean>, state1: MutableState<Boolean>): Unit {
    scope.launch(block = toggleMasterPin(store, state, state1))
    // Finds which preset scale matches the current scale and launches setScaleIndex with that
    // position. A preset counts as a match when it is within 0.05, so a scale of 1.12 gives index
    // 3 (1.1). If nothing matches, the index is -1.
    return Unit
}

private fun callback68(context: Context, z: Boolean, state: MutableState<Boolean>): Unit {
    // Same lookup as callback93, over the four presets 0.8, 1.0, 1.2 and 1.5. A scale of 1.48
    // gives index 3, and 1.3 gives -1.
    ParentalLock.relock()
    // A duration of 0 is Toast.LENGTH_SHORT.
    Toast.makeText(context, "Locked again", 0).show()
    writeFlag49(state, z)
    return Unit
}

private fun callback74(scope: CoroutineScope, prefs: AppPrefs, i: Int): Unit {
    scope.launch(block = setIntPref(prefs, i))
    return Unit
}

private fun callback80(scope: CoroutineScope, prefs: AppPrefs, state: State<Boolean>): Unit {
    scope.launch(block = updatePrefFromState(prefs, state))
    return Unit
}

private fun callback84(scope: CoroutineScope, prefs: AppPrefs, state: State<Boolean>): Unit {
    scope.launch(block = updatePrefFromState2(prefs, state))
    return Unit
}

private fun callback87(scope: CoroutineScope, prefs: AppPrefs, z: Boolean): Unit {
    scope.launch(block = setBoolPref(prefs, z))
    return Unit
}

private fun callback93(scope: CoroutineScope, state: State<Float>, prefs: AppPrefs): Unit {
    val f: Float = 0.8f
    val f1: Float = 0.9f
    val f2: Float = 1.0f
    val f3: Float = 1.1f
    val f4: Float = 1.2f
    val f5: Float = 1.4f
    // All six slots are filled below, so the Number cast in the loop never sees a null.
    val fs = arrayOfNulls<Float>(6)
    var i = 0
    fs[0] = f
    fs[1] = f1
    fs[2] = f2
    fs[3] = f3
    fs[4] = f4
    fs[5] = f5
    val list = listOf(*fs)
    val iterator = list.iterator()
    // Stops at the first match. A scale that falls between two presets still gives only one index.
    while (true) {
        if (!iterator.hasNext()) {
            i = -1
            break
        }
        if (abs((iterator.next() as Number).toFloat() - readScale8(state)) < 0.05f) {
            break
        }
        i++
    }
    scope.launch(block = setScaleIndex(prefs, list, i))
    return Unit
}

private fun callback97(scope: CoroutineScope, state: State<Float>, prefs: AppPrefs): Unit {
    val f: Float = 0.8f
    val f1: Float = 1.0f
    val f2: Float = 1.2f
    val f3: Float = 1.5f
    val fs = arrayOfNulls<Float>(4)
    var i = 0
    fs[0] = f
    fs[1] = f1
    fs[2] = f2
    fs[3] = f3
    val list = listOf(*fs)
    val iterator = list.iterator()
    while (true) {
        if (!iterator.hasNext()) {
            i = -1
            break
        }
        if (abs((iterator.next() as Number).toFloat() - readScale9(state)) < 0.05f) {
            break
        }
        i++
    }
    scope.launch(block = setScaleIndex2(prefs, list, i))
    return Unit
}

/**
 * Language choices are always "off" and "en". A third entry, s, is added only when s is non-empty
 * and not "en", so s = "de" gives ["off", "en", "de"].
 */
private fun callback100(s: String, scope: CoroutineScope, state: State<String>, prefs: AppPrefs): Unit {
    val list: List<String>
    if (s.length > 0 && s != "en") {
        list = listOf("off", "en", s)
    } else {
        list = listOf("off", "en")
    }
    // This is -1 when the current language is not in the list.
    val indexOf = list.indexOf(readLanguage10(state))
    scope.launch(block = setLanguageIndex(prefs, list, indexOf))
    return Unit
}

private fun callback108(scope: CoroutineScope, prefs: AppPrefs, z: Boolean): Unit {
    scope.launch(block = setBoolPref2(prefs, z))
    return Unit
}

private fun callback110(scope: CoroutineScope, prefs: AppPrefs, z: Boolean): Unit {
    scope.launch(block = setBoolPref3(prefs, z))
    return Unit
}

private fun callback112(scope: CoroutineScope, prefs: AppPrefs, z: Boolean): Unit {
    scope.launch(block = setBoolPref4(prefs, z))
    return Unit
}

private fun readFlag116(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag117(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * When z is false, clearPin is launched. When z is true, the flag in state2 is raised only if
 * state is set and state1 is not blank; nothing is launched in that case. In every other case,
 * clearPin2 is launched.
 */
private fun callback120(scope: CoroutineScope, prefs: AppPrefs, state: State<Boolean>, state1: State<String>, state2: MutableState<Boolean>, z: Boolean): Unit {
    if (!z) {
        scope.launch(block = clearPin(prefs))
    } else if (readFlag39(state) && !readLanguage11(state1).isBlank()) {
        writeFlag14(state2, true)
        val unit = Unit
    } else {
        scope.launch(block = clearPin2(prefs))
    }
    return Unit
}

/**
 * The save runs in the background, but the accent is applied at once without waiting for it.
 */
private fun callback123(scope: CoroutineScope, s: String, l: Long, prefs: AppPrefs): Unit {
    scope.launch(block = saveAccent(prefs, s))
    // A blank s falls back to BrandState.accent. Otherwise the bits of l are read as a packed
    // Color value.
    setBrandAccent(if (s.isBlank()) BrandState.accent else Color(l.toULong()))
    return Unit
}

private fun callback129(scope: CoroutineScope, context: Context): Unit {
    scope.launch(block = clearCache(context))
    return Unit
}

private fun callback138(scope: CoroutineScope, repository: XtreamRepository, function: () -> Unit): Unit {
    scope.launch(block = refreshFromRepository(repository, function))
    return Unit
}

private fun callback142(z: Boolean, state: MutableState<Boolean>, state1: MutableState<Boolean>): Unit {
    writeFlag23(state, false)
    writeFlag49(state1, z)
    return Unit
}

/**
 * launch returns at once, so the relock and the flag changes happen before savePin finishes.
 */
private fun callback144(scope: CoroutineScope, z: Boolean, store: ProfileStore, state: MutableState<Boolean>, state1: MutableState<Boolean>, pin: String): Unit {
    scope.launch(block = savePin(store, pin))
    ParentalLock.relock()
    writeFlag23(state, false)
    writeFlag49(state1, z)
    return Unit
}

private fun callback148(z: Boolean, state: MutableState<Boolean>, state1: MutableState<Boolean>): Unit {
    writeFlag44(state, false)
    writeFlag49(state1, z)
    return Unit
}

/**
 * resetStore is only launched here. Both flags change before it has run.
 */
private fun callback150(scope: CoroutineScope, z: Boolean, store: ProfileStore, state: MutableState<Boolean>, state1: MutableState<Boolean>): Unit {
    scope.launch(block = resetStore(store))
    writeFlag44(state, false)
    writeFlag49(state1, z)
    return Unit
}

private fun callback156(scope: CoroutineScope, prefs: AppPrefs, state: MutableState<Boolean>): Unit {
    scope.launch(block = resetPrefs(prefs))
    writeFlag14(state, false)
    return Unit
}

private fun callback158(scope: CoroutineScope, z: Boolean, prefs: AppPrefs, state: MutableState<Boolean>, state1: MutableState<Boolean>, key: String): Unit {
    scope.launch(block = savePref(prefs, key))
    writeFlag27(state, false)
    writeFlag35(state1, z)
    return Unit
}

private fun callback160(z: Boolean, state: MutableState<Boolean>, state1: MutableState<Boolean>): Unit {
    writeFlag27(state, false)
    writeFlag35(state1, z)
    return Unit
}
