package live.xproject.xplay.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/**
 * A `Map<String, List<Episode>>` that tolerates sloppy season payloads.
 *
 *  - a `{ "0": [ {ep}, ... ] }` object is decoded season by season;
 *  - a `[ [ {ep}, ... ] ]` array is keyed by each season's position;
 *  - any other shape decodes to an empty map.
 *
 * A season whose episode list fails to decode is skipped. Each season's episode list is
 * decoded by `ListSerializer(Episode)`.
 */
object TolerantEpisodeMap : KSerializer<Map<String, List<Episode>>> {
    /**
     * Serializing always writes this object shape, so a payload that came in as an array goes back
     * out as an object with string keys.
     */
    private val plain = MapSerializer(String.serializer(), ListSerializer(Episode.serializer()))
    private val season = ListSerializer(Episode.serializer())

    override val descriptor: SerialDescriptor = plain.descriptor

    override fun serialize(encoder: Encoder, value: Map<String, List<Episode>>) =
        plain.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): Map<String, List<Episode>> {
        // Non-JSON formats get the strict map decoding, with no per-season skipping.
        val json = decoder as? JsonDecoder ?: return plain.deserialize(decoder)
        // The whole element is read first, so one bad season cannot stop the decoding of the
        // others.
        return when (val el = json.decodeJsonElement()) {
            is JsonObject -> el.mapNotNull { (key, value) ->
                runCatching { key to json.json.decodeFromJsonElement(season, value) }.getOrNull()
            }.toMap()
            is JsonArray -> el.mapIndexedNotNull { i, item ->
                (item as? JsonArray)?.let {
                    // Keyed by the element's position in the outer array (0, 1, 2, …).
                    runCatching { i.toString() to json.json.decodeFromJsonElement(season, item) }.getOrNull()
                }
            }.toMap()
            else -> emptyMap()
        }
    }
}
