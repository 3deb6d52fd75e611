package live.xproject.xplay.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A [Long] that never crashes: a null / non-primitive / non-numeric value decodes to `0`
 * instead of throwing. Surrounding whitespace is trimmed, and decimals are truncated
 * (e.g. `1778514314.4230678` → 1778514314).
 */
object TolerantLong : KSerializer<Long> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("TolerantLong", PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: Long) = encoder.encodeLong(value)

    override fun deserialize(decoder: Decoder): Long {
        val json = decoder as? JsonDecoder
        // Non-JSON formats get strict decoding; the fallback to 0 applies only to JSON.
        if (json == null) return decoder.decodeLong()
        val prim = json.decodeJsonElement() as? JsonPrimitive ?: return 0L
        // Parsing through Double loses precision above 2^53, so 9007199254740993 gives
        // 9007199254740992. Values past the Long range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
        return prim.contentOrNull?.trim()?.toDoubleOrNull()?.toLong() ?: 0L
    }
}
