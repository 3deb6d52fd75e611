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
 * A [Double] that never crashes on malformed payloads: a null / non-primitive /
 * non-numeric value decodes to `0.0` instead of throwing. Surrounding whitespace is trimmed
 * before parsing.
 */
object TolerantDouble : KSerializer<Double> {
    /**
     * The descriptor is a plain DOUBLE, so schemas see an ordinary number even though JSON
     * decoding accepts more shapes.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("TolerantDouble", PrimitiveKind.DOUBLE)

    override fun serialize(encoder: Encoder, value: Double) = encoder.encodeDouble(value)

    override fun deserialize(decoder: Decoder): Double {
        val json = decoder as? JsonDecoder
        // Non-JSON formats get strict decoding; the fallback to 0.0 applies only to JSON.
        if (json == null) return decoder.decodeDouble()
        val prim = json.decodeJsonElement() as? JsonPrimitive ?: return 0.0
        // JSON null gives no content and so 0.0. Quoted numbers parse too: "\" 3.5 \"" gives 3.5,
        // and true gives 0.0.
        return prim.contentOrNull?.trim()?.toDoubleOrNull() ?: 0.0
    }
}
