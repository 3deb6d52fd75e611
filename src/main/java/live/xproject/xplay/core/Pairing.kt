/*
 * Talks to the pairing endpoint over OkHttp with blocking execute calls, so callers must run it
 * off the main thread. A caller reserves a code with newCode and shows pairUrl(code) for the
 * browser side. It then calls poll with the same code repeatedly until it returns Creds.
 */
package live.xproject.xplay.core

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Client for the self-serve pairing flow (pair.php). Endpoints:
 *   GET ?action=new  → { "code": "AB7F" }
 *   GET ?action=poll&code=XXXX → { "ready": false } | { ready, user, pass, portal, … }
 */
object Pairing {
    private val client = OkHttpClient()
    private const val BASE = "https://pairing.example/pair.php"

    /** The user creds handed over from the browser. */
    data class Creds(val user: String, val pass: String, val portal: String)

    /** Reserve a new pairing code, or null on failure. */
    fun newCode(): String? = runCatching {
        client.newCall(Request.Builder().url("$BASE?action=new").build())
            .execute()
            .use { r ->
                JSONObject(r.body?.string().orEmpty()).optString("code").ifBlank { null }
            }
    }.getOrNull()

    /**
     * One poll tick. Returns creds once the browser has entered them, else null.
     * Transport errors yield null too.
     */
    fun poll(code: String): Creds? = runCatching {
        client.newCall(Request.Builder().url("$BASE?action=poll&code=$code").build())
            .execute()
            .use { r ->
                val j = JSONObject(r.body?.string().orEmpty())
                if (j.optBoolean("ready")) {
                    // Fields absent from a ready reply become empty strings rather than failing.
                    Creds(j.optString("user"), j.optString("pass"), j.optString("portal"))
                } else {
                    null
                }
            }
    }.getOrNull()

    /** Pairing page URL for the given code. */
    fun pairUrl(code: String): String = "$BASE?c=$code"
}
