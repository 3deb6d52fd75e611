/*
 * Custom string serializer: reading passes the raw string through decodeHtmlEntities, while
 * writing emits the stored text unchanged, so a read-then-write round trip does not restore the
 * original entities.
 */
package live.xproject.xplay.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Decodes HTML entities in string values when reading; values are written back unchanged.
 */
internal object HtmlText : KSerializer<String> {
    /**
     * Declaring a primitive STRING kind lets any format handle this value as an ordinary string.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("HtmlText", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String =
        decodeHtmlEntities(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}
