package live.xproject.xplay.ui.live

import android.util.Base64

/**
 * Returns the input untouched unless the trimmed text is strict Base64 that decodes to readable
 * UTF-8 text.
 */
fun decodeBase64(s: String): String {
    val t = s.trim()
    if (t.length < 4 || t.length % 4 != 0 || !t.matches(Regex("[A-Za-z0-9+/]*={0,2}"))) return s
    return try {
        val d = String(Base64.decode(t, Base64.DEFAULT), Charsets.UTF_8)
        // Replacement characters or control characters mean binary, not text.
        if (d.isBlank() || d.contains('\uFFFD') || d.any { it < ' ' && it != '\n' && it != '\r' && it != '\t' }) s else d
    } catch (_: Throwable) { s }
}
