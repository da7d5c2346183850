/*
 * The three kinds of ad the SDK serves; stringValue is the lowercase name analytics events carry.
 */
package adsmanager.core.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

enum class AdType(val stringValue: String) {
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
    BANNER("banner")
}

/** Reads an ad type by name or string value, in any case; writes the enum name. */
object AdTypeSerializer : KSerializer<AdType> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("AdType", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: AdType) = encoder.encodeString(value.name)

    override fun deserialize(decoder: Decoder): AdType {
        val text = decoder.decodeString()
        return AdType.entries.first { it.name.equals(text, true) || it.stringValue.equals(text, true) }
    }
}
