/*
 * Keeps app settings in a Preferences DataStore file, one typed key per setting in Keys. Most
 * settings follow one pattern: a Flow maps the stored preferences to a value with a default
 * (scales are also clamped), a suspend "Once" reader takes that flow's first value, and a suspend
 * setter edits the store. Picture format works differently: savePictureFormat records the value at
 * once in volatile fields and writes to DataStore on a background IO coroutine. pictureFormatOnce
 * then prefers the in-memory value over the stored one. The live-preview default depends on
 * whether the device reports low RAM.
 */
package live.xproject.xplay.data.prefs

import android.app.ActivityManager
import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** App settings live in their own DataStore file. */
internal val Context.appPrefsStore by preferencesDataStore(name = "xplay_app_prefs")

/** Настройки приложения (DataStore). */
class AppPrefs(private val context: Context) {

    // The string names are the on-disk identity of each setting, so renaming one makes values
    // saved under the old name unreadable.
    internal object Keys {
        val AUTOSTART = booleanPreferencesKey("autostart")
        val LIVEPREVIEW = booleanPreferencesKey("live_preview") // мини-превью канала в лайве
        val REFRESHOPEN = booleanPreferencesKey("refresh_on_open") // авто-обновление при входе
        val THEME = stringPreferencesKey("theme_accent") // hex акцент темы, "" → дефолт
        val EXTERNAL = booleanPreferencesKey("external_player") // системный плеер вместо своего
        val ADULT = booleanPreferencesKey("adult_allowed") // показывать «взрослые» категории
        val ENGINE = stringPreferencesKey("player_engine") // движок плеера
        val TEXTSCALE = floatPreferencesKey("text_scale") // масштаб всего интерфейса
        val SUBSCALE = floatPreferencesKey("sub_scale") // размер субтитров
        val SUBLANG = stringPreferencesKey("subtitle_lang") // предпочитаемый язык субтитров
        val REFRESHH = intPreferencesKey("refresh_hours") // авто-обновление плейлиста: часы
        val REFRESHAT = longPreferencesKey("refresh_at") // мс последнего авто-обновления
        val RECVOL = stringPreferencesKey("rec_volume") // громкость аудио записи
        val PICLIVE = stringPreferencesKey("picture_format_live") // формат изображения Live
        val PICFILM = stringPreferencesKey("picture_format_film") // формат изображения Movies/Series
    }

    // Each flow emits again whenever anything in the store changes; a key that was never written
    // yields the default shown.
    val autostart: Flow<Boolean> = context.appPrefsStore.data.map { it[Keys.AUTOSTART] ?: false }

    // previewDefault is used only when the key is absent, so an explicitly saved false stays false
    // even on a device with plenty of RAM.
    val livePreview: Flow<Boolean> = context.appPrefsStore.data.map { (it[Keys.LIVEPREVIEW] ?: previewDefault) }

    val refreshOnOpen: Flow<Boolean> = context.appPrefsStore.data.map { it[Keys.REFRESHOPEN] ?: false }

    val themeAccent: Flow<String> = context.appPrefsStore.data.map { it[Keys.THEME].orEmpty() }

    val externalPlayer: Flow<Boolean> = context.appPrefsStore.data.map { it[Keys.EXTERNAL] ?: false }

    val adultAllowed: Flow<Boolean> = context.appPrefsStore.data.map { it[Keys.ADULT] ?: false }

    val playerEngine: Flow<String> = context.appPrefsStore.data.map { it[Keys.ENGINE] ?: "exo" }

    // The setter stores the raw value and clamping happens only here on read: a stored 2.0 reads
    // as 1.5, a stored 0.5 as 0.8, and an absent key as 1.0.
    val textScale: Flow<Float> = context.appPrefsStore.data.map { (it[Keys.TEXTSCALE] ?: 1f).coerceIn(0.8f, 1.5f) }

    // Same read-side clamping as textScale but to 0.6–2: a stored 3.0 reads as 2.0.
    val subScale: Flow<Float> = context.appPrefsStore.data.map { (it[Keys.SUBSCALE] ?: 1f).coerceIn(0.6f, 2f) }

    // Предпочитаемый язык субтитров; "" — авто.
    val subtitleLang: Flow<String> = context.appPrefsStore.data.map { it[Keys.SUBLANG].orEmpty() }

    // Автоматическое обновление плейлиста по таймеру (часы) и время последнего обновления.
    val refreshHours: Flow<Int> = context.appPrefsStore.data.map { it[Keys.REFRESHH] ?: 24 }
    // 0L stands for "never refreshed" when the key is absent.
    val refreshedAt: Flow<Long> = context.appPrefsStore.data.map { it[Keys.REFRESHAT] ?: 0L }

    // Громкость аудио записи.
    val recVolume: Flow<String> = context.appPrefsStore.data.map { it[Keys.RECVOL] ?: "full" }

    // Each Once reader suspends until DataStore provides its current snapshot, takes one value and
    // stops collecting.
    suspend fun autostartOnce(): Boolean = autostart.first()
    suspend fun themeAccentOnce(): String = themeAccent.first()

    suspend fun adultAllowedOnce(): Boolean = adultAllowed.first()
    suspend fun playerEngineOnce(): String = playerEngine.first()

    suspend fun subScaleOnce(): Float = subScale.first()
    // Each setter suspends until the edit has been applied to the store and only replaces its own
    // key.
    suspend fun setAutostart(v: Boolean) { context.appPrefsStore.edit { it[Keys.AUTOSTART] = v } }
    suspend fun setLivePreview(v: Boolean) { context.appPrefsStore.edit { it[Keys.LIVEPREVIEW] = v } }
    suspend fun setThemeAccent(hex: String) { context.appPrefsStore.edit { it[Keys.THEME] = hex } }
    suspend fun setExternalPlayer(v: Boolean) { context.appPrefsStore.edit { it[Keys.EXTERNAL] = v } }
    suspend fun setAdultAllowed(v: Boolean) { context.appPrefsStore.edit { it[Keys.ADULT] = v } }
    suspend fun setPlayerEngine(v: String) { context.appPrefsStore.edit { it[Keys.ENGINE] = v } }
    suspend fun setTextScale(v: Float) { context.appPrefsStore.edit { it[Keys.TEXTSCALE] = v } }
    suspend fun setSubScale(v: Float) { context.appPrefsStore.edit { it[Keys.SUBSCALE] = v } }

    suspend fun refreshHoursOnce(): Int = refreshHours.first()
    suspend fun refreshedAtOnce(): Long = refreshedAt.first()
    // По умолчанию превью включено, кроме устройств с малым объёмом памяти.
    val previewDefault: Boolean by lazy {
        // Evaluated once per AppPrefs instance on first use; any failure getting the
        // ActivityManager yields true.
        try {
            val am = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            !am.isLowRamDevice
        } catch (_: Throwable) { true }
    }
    suspend fun refreshOnOpenOnce(): Boolean = refreshOnOpen.first()
    suspend fun setRefreshOnOpen(v: Boolean) { context.appPrefsStore.edit { it[Keys.REFRESHOPEN] = v } }

    suspend fun setRefreshHours(v: Int) { context.appPrefsStore.edit { it[Keys.REFRESHH] = v } }
    suspend fun setRefreshedAt(v: Long) { context.appPrefsStore.edit { it[Keys.REFRESHAT] = v } }

    suspend fun subtitleLangOnce(): String = subtitleLang.first()
    suspend fun setSubtitleLang(v: String) { context.appPrefsStore.edit { it[Keys.SUBLANG] = v } }

    suspend fun recVolumeOnce(): String = recVolume.first()
    suspend fun setRecVolume(v: String) { context.appPrefsStore.edit { it[Keys.RECVOL] = v } }

    // Формат изображения: последнее сохранённое значение держим в памяти (запись DataStore идёт
    // в фоне и может ещё не завершиться), иначе читаем из DataStore.
    @Volatile internal var newestLive: String? = null
    @Volatile internal var newestFilm: String? = null

    // An in-memory value from this instance wins. Otherwise the stored key is read, and the result
    // is null if no format was ever saved.
    suspend fun pictureFormatOnce(film: Boolean): String? = (if (film) newestFilm else newestLive)
        ?: context.appPrefsStore.data.map { it[if (film) Keys.PICFILM else Keys.PICLIVE] }.first()

    // newestLive/newestFilm — простые поля; сохранение пишем синхронно в память + фоновый апдейт DataStore.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Not suspending: it returns right after the memory update and leaves the disk write to the
    // background.
    fun savePictureFormat(film: Boolean, key: String) {
        if (film) newestFilm = key else newestLive = key
        scope.launch {
            context.appPrefsStore.edit { prefs ->
                // В DataStore пишем самое свежее значение из памяти.
                val newest = (if (film) newestFilm else newestLive) ?: return@edit
                if (film) prefs[Keys.PICFILM] = newest else prefs[Keys.PICLIVE] = newest
            }
        }
    }
}
