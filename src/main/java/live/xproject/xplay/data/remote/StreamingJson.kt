package live.xproject.xplay.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.DecodeSequenceMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeToSequence
import okhttp3.ResponseBody

/** Reads large JSON arrays element by element, so a whole catalogue never sits in memory. */
object StreamingJson {
    /**
     * The first [limit] elements of the array in [body] that [keep] accepts; reading stops there.
     * The body is closed afterwards.
     */
    @OptIn(ExperimentalSerializationApi::class)
    suspend fun <T> filterArray(
        json: Json,
        serializer: KSerializer<T>,
        body: ResponseBody,
        limit: Int,
        keep: (T) -> Boolean,
    ): List<T> = withContext(Dispatchers.IO) {
        body.byteStream().use { input ->
            json.decodeToSequence(input, serializer, DecodeSequenceMode.ARRAY_WRAPPED)
                .filter(keep).take(limit).toList()
        }
    }
}
