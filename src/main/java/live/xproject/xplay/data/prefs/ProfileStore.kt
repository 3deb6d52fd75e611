/*
 * Keeps user profiles, the active profile id and a master PIN in a separate Preferences DataStore,
 * and saves cropped avatar images in app-private files. The profile list is stored as one JSON
 * string. Each write decodes it, changes it and re-encodes it inside a single edit block, so every
 * change works on the latest stored value. Reads are Flows, and the suspend helpers take the first
 * emitted value for one-shot checks. Avatar saving runs on the IO dispatcher and returns a file
 * path; it does not change any stored profile itself.
 */
package live.xproject.xplay.data.prefs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Profiles live in their own DataStore file. */
private val Context.profileDataStore: DataStore<Preferences> by preferencesDataStore(name = "xplay_profiles")

class ProfileStore(private val context: Context) {
    // ignoreUnknownKeys lets stored JSON that has fields Profile doesn't declare still decode
    // instead of failing.
    private val json = Json { ignoreUnknownKeys = true }

    val profiles: Flow<List<Profile>> = context.profileDataStore.data.map {
        decode(it[Keys.PROFILES])
    }

    // Active profile id; defaults to main if missing
    val activeId: Flow<String> = context.profileDataStore.data.map {
        it[Keys.ACTIVE] ?: "main"
    }

    // Master PIN and whether it is switched on
    val masterPin: Flow<String> = context.profileDataStore.data.map { it[Keys.MASTER_PIN] ?: "" }
    val masterPinEnabled: Flow<Boolean> = context.profileDataStore.data.map { it[Keys.MASTER_PIN_ON] ?: false }

    // A missing, blank or unparsable value gives an empty list, so a corrupt store reads as having
    // no profiles instead of throwing; ensureDefault then sees it as empty and overwrites it.
    private fun decode(s: String?): List<Profile> =
        if (s.isNullOrBlank()) emptyList() else runCatching { json.decodeFromString<List<Profile>>(s) }.getOrDefault(emptyList())

    suspend fun currentProfiles(): List<Profile> = profiles.first()
    suspend fun currentActiveId(): String = activeId.first()
    suspend fun isActiveKids(): Boolean {
        val id = currentActiveId()
        // The active id may name a profile that is not in the list, such as "main" before
        // ensureDefault runs; firstOrNull then gives null and the result is false.
        return currentProfiles().firstOrNull { it.id == id }?.isKids == true
    }
    suspend fun currentMasterPin(): String = masterPin.first()
    suspend fun isMasterPinEnabled(): Boolean = masterPinEnabled.first()

    /** Create the default "Main" profile if none exist. */
    suspend fun ensureDefault() {
        context.profileDataStore.edit { p ->
            val list = decode(p[Keys.PROFILES])
            if (list.isEmpty()) {
                // The default profile takes the first preset color, and its id "main" matches the
                // fallback used by activeId and delete.
                val main = Profile("main", "Main", avatarColors[0], false)
                p[Keys.PROFILES] = json.encodeToString(listOf(main))
                p[Keys.ACTIVE] = "main"
            }
        }
    }

    suspend fun setActive(id: String) {
        context.profileDataStore.edit { it[Keys.ACTIVE] = id }
    }

    suspend fun upsert(profile: Profile) {
        context.profileDataStore.edit { p ->
            val list = decode(p[Keys.PROFILES]).toMutableList()
            // An existing id is replaced in place and keeps its position. A new id is appended
            // only while fewer than six profiles exist; otherwise it is ignored, though the list
            // is still rewritten.
            val idx = list.indexOfFirst { it.id == profile.id }
            if (idx >= 0) list[idx] = profile
            else if (list.size < 6) list.add(profile) // max 6 profiles
            p[Keys.PROFILES] = json.encodeToString(list)
        }
    }

    // add and update both go through upsert, so add with an id that already exists replaces that
    // profile.
    suspend fun add(profile: Profile) = upsert(profile)
    suspend fun update(profile: Profile) = upsert(profile)

    /** Delete a profile (not "main"). */
    suspend fun delete(id: String) {
        // Returning early for "main" means this method never removes the profile that the active
        // selection falls back to.
        if (id == "main") return
        context.profileDataStore.edit { p ->
            val list = decode(p[Keys.PROFILES]).filter { it.id != id }
            p[Keys.PROFILES] = json.encodeToString(list)
            // If the deleted profile was active, the selection moves to "main".
            if ((p[Keys.ACTIVE] ?: "") == id) p[Keys.ACTIVE] = "main"
        }
    }

    suspend fun delete(profile: Profile) = delete(profile.id)

    suspend fun setMasterPin(pin: String, enabled: Boolean) {
        context.profileDataStore.edit {
            it[Keys.MASTER_PIN] = pin
            it[Keys.MASTER_PIN_ON] = enabled
        }
    }

    // The single-field setters each change one key and leave the other as it is; before any write,
    // masterPin reads "" and masterPinEnabled reads false.
    suspend fun setMasterPin(pin: String) { context.profileDataStore.edit { it[Keys.MASTER_PIN] = pin } }
    suspend fun setMasterPinEnabled(enabled: Boolean) { context.profileDataStore.edit { it[Keys.MASTER_PIN_ON] = enabled } }

    // Ids come from the clock in milliseconds, so two calls in the same millisecond give the same
    // id, and upsert would treat the second as an update.
    fun newId(): String = "p_" + System.currentTimeMillis()

    // --- Custom avatar images ---
    private val avatarDir: File
        get() = File(context.filesDir, "avatars").apply { mkdirs() }

    /**
     * Save a picked image as this profile's avatar. Downscales + center-crops to a
     * square JPEG of at most 512px in app-private storage. Returns the absolute file path,
     * or null on failure.
     */
    suspend fun saveAvatar(id: String, uri: Uri): String? = withContext(Dispatchers.IO) {
        runCatching {
            // Decode bounds, then sample down so we don't allocate a huge bitmap
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This first pass only fills in the dimensions in opts. The stream is opened again
            // below because this one is consumed. A null stream throws at !!, and runCatching
            // turns that into a null result.
            context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, opts) }
            val target = 512
            var sample = 1
            val biggest = maxOf(opts.outWidth, opts.outHeight)
            // For example, a 4000x3000 image gives biggest 4000. sample goes 1→2 (4000>1024), then
            // 2→4 (2000>1024), and stops at 4 because 1000≤1024, so the image decodes to about
            // 1000x750.
            while (biggest / sample > target * 2) sample *= 2

            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            val src = context.contentResolver.openInputStream(uri)!!.use {
                BitmapFactory.decodeStream(it, null, decodeOpts)
            } ?: return@runCatching null

            // Center-crop to a square, then scale down to target if larger
            val side = minOf(src.width, src.height)
            // Continuing the example, 1000x750 gives side 750 and a crop starting at x=125, y=0.
            val cropped = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
            // The 750 square is scaled to 512x512; images with a side of 512 or less are not
            // scaled up.
            val full = if (side > target) Bitmap.createScaledBitmap(cropped, target, target, true) else cropped

            // The timestamp gives every save a new path, and the cleanup below then deletes older
            // files that start with this id and an underscore.
            val file = File(avatarDir, "${id}_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { full.compress(Bitmap.CompressFormat.JPEG, 88, it) }
            // Clean up any previous avatar for this profile
            avatarDir.listFiles { f -> f.name.startsWith("${id}_") && f.absolutePath != file.absolutePath }
                ?.forEach { it.delete() }
            file.absolutePath
        }.getOrNull()
    }

    /** Saves the picked image as [profile]'s avatar; the path, or null on failure. */
    suspend fun setAvatarFromUri(profile: Profile, uri: Uri): String? = saveAvatar(profile.id, uri)

    // These key names are what existing stored data is filed under, so renaming one would make its
    // saved value unreadable.
    private object Keys {
        val PROFILES = stringPreferencesKey("profiles")
        val ACTIVE = stringPreferencesKey("active_profile")
        val MASTER_PIN = stringPreferencesKey("master_pin")
        val MASTER_PIN_ON = booleanPreferencesKey("master_pin_on")
    }

    // Preset avatar colors
    val avatarColors = listOf(0xFF2B6FF0, 0xFF7C5CFF, 0xFF19C37D, 0xFFFF6B6B, 0xFFFFA23A, 0xFF35C2E6, 0xFFE056C7, 0xFFF4C531)
}
