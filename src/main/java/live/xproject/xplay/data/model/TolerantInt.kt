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
 * An [Int] that never crashes: a null / non-primitive / non-numeric value decodes to `0`
 * instead of throwing. Surrounding whitespace is trimmed, and decimals are truncated to int
 * (e.g. `6.7` → 6).
 */
object TolerantInt : KSerializer<Int> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("TolerantInt", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)

    override fun deserialize(decoder: Decoder): Int {
        val json = decoder as? JsonDecoder
        // Non-JSON formats get strict decoding; the fallback to 0 applies only to JSON.
        if (json == null) return decoder.decodeInt()
        val prim = json.decodeJsonElement() as? JsonPrimitive ?: return 0
        // Parsing goes through Double, so "1e3" gives 1000. Values past the Int range clamp to
        // Int.MAX_VALUE or Int.MIN_VALUE, and NaN gives 0.
        return prim.contentOrNull?.trim()?.toDoubleOrNull()?.toInt() ?: 0
    }
}
