/*
 * Converts TweaksConfig to and from an eleven-element structure in which every element is
 * optional. Each default appears twice: once as the comparison in serialize that skips values
 * equal to it, and once as the starting value of a local in deserialize. Both copies must agree
 * for an omitted value to come back unchanged. Decoding fills locals from whatever elements
 * arrive, leaves unseen ones at those starting values, and passes them to the constructor by
 * position, so element indices, locals and argument order must stay aligned.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.bitmovin.player.serialization

import com.bitmovin.player.api.DeviceDescription
import com.bitmovin.player.api.TweaksConfig
import kotlinx.serialization.ContextualSerializer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object TweaksConfigSerializer : KSerializer<TweaksConfig> {
    /**
     * List of DeviceDescription whose element serializer is looked up contextually in the format's
     * module. It has no fallback, so an unregistered DeviceDescription makes encoding or decoding
     * of a non-empty list throw.
     */
    private val devicesSerializer = ListSerializer(ContextualSerializer(DeviceDescription::class))

    /**
     * The element indices 0 to 10 declared here are the ones every encode and decode call below
     * uses. Adding a field means raising the size 11 and extending serialize, the locals and the
     * constructor call in the same order.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.bitmovin.player.api.TweaksConfig", null, 11).apply {
            addElement("timeChangedInterval", isOptional = true)
            addElement("bandwidthEstimateWeightLimit", isOptional = true)
            addElement("languagePropertyNormalization", isOptional = true)
            addElement("localDynamicDashWindowUpdateInterval", isOptional = true)
            addElement("useFiletypeExtractorFallbackForHls", isOptional = true)
            addElement("useDrmSessionForClearPeriods", isOptional = true)
            addElement("useDrmSessionForClearSources", isOptional = true)
            addElement("shouldApplyTtmlRegionWorkaround", isOptional = true)
            addElement("devicesThatRequireSurfaceWorkaround", isOptional = true)
            addElement("enableImageMediaPlaylistThumbnailParsingForLive", isOptional = true)
            addElement("enableExoPlayerDebugLogging", isOptional = true)
        }

    override fun serialize(encoder: Encoder, value: TweaksConfig) {
        val output = encoder.beginStructure(descriptor)

        // An element is written only when the format asks for defaults or the value differs from
        // its default. For example, with defaults not requested, an interval of 0.2 is omitted and
        // 0.5 is written.
        if (output.shouldEncodeElementDefault(descriptor, 0) || value.timeChangedInterval != 0.2) {
            output.encodeDoubleElement(descriptor, 0, value.timeChangedInterval)
        }

        if (output.shouldEncodeElementDefault(descriptor, 1) || value.bandwidthEstimateWeightLimit != 2000) {
            output.encodeIntElement(descriptor, 1, value.bandwidthEstimateWeightLimit)
        }

        // Booleans whose default is true are written when false, and the ones that default to
        // false are written when true.
        if (output.shouldEncodeElementDefault(descriptor, 2) || !value.languagePropertyNormalization) {
            output.encodeBooleanElement(descriptor, 2, value.languagePropertyNormalization)
        }

        // Null is the default here, so only a non-null interval is written unless defaults are
        // requested. The nullable encoder accepts either case.
        if (output.shouldEncodeElementDefault(descriptor, 3) || value.localDynamicDashWindowUpdateInterval != null) {
            output.encodeNullableSerializableElement(descriptor, 3, Double.serializer(), value.localDynamicDashWindowUpdateInterval)
        }

        if (output.shouldEncodeElementDefault(descriptor, 4) || value.useFiletypeExtractorFallbackForHls) {
            output.encodeBooleanElement(descriptor, 4, value.useFiletypeExtractorFallbackForHls)
        }

        if (output.shouldEncodeElementDefault(descriptor, 5) || value.useDrmSessionForClearPeriods) {
            output.encodeBooleanElement(descriptor, 5, value.useDrmSessionForClearPeriods)
        }

        if (output.shouldEncodeElementDefault(descriptor, 6) || value.useDrmSessionForClearSources) {
            output.encodeBooleanElement(descriptor, 6, value.useDrmSessionForClearSources)
        }

        if (output.shouldEncodeElementDefault(descriptor, 7) || !value.shouldApplyTtmlRegionWorkaround) {
            output.encodeBooleanElement(descriptor, 7, value.shouldApplyTtmlRegionWorkaround)
        }

        // The comparison uses list equality, so any empty list counts as the default and is
        // skipped.
        if (output.shouldEncodeElementDefault(descriptor, 8) || value.devicesThatRequireSurfaceWorkaround != emptyList<DeviceDescription>()) {
            output.encodeSerializableElement(descriptor, 8, devicesSerializer, value.devicesThatRequireSurfaceWorkaround)
        }

        if (output.shouldEncodeElementDefault(descriptor, 9) || value.enableImageMediaPlaylistThumbnailParsingForLive) {
            output.encodeBooleanElement(descriptor, 9, value.enableImageMediaPlaylistThumbnailParsingForLive)
        }

        if (output.shouldEncodeElementDefault(descriptor, 10) || value.enableExoPlayerDebugLogging) {
            output.encodeBooleanElement(descriptor, 10, value.enableExoPlayerDebugLogging)
        }

        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): TweaksConfig {
        val input = decoder.beginStructure(descriptor)

        // These starting values equal the defaults tested in serialize, so an element that was
        // left out on encoding comes back with the same value.
        var timeChangedInterval = 0.2
        var bandwidthEstimateWeightLimit = 2000
        var languagePropertyNormalization = true
        var localDynamicDashWindowUpdateInterval: Double? = null
        var useFiletypeExtractorFallbackForHls = false
        var useDrmSessionForClearPeriods = false
        var useDrmSessionForClearSources = false
        var shouldApplyTtmlRegionWorkaround = true
        // Kept nullable so that no list is built unless the element is read. The constructor call
        // replaces a remaining null with an empty list.
        var devicesThatRequireSurfaceWorkaround: List<DeviceDescription>? = null
        var enableImageMediaPlaylistThumbnailParsingForLive = false
        var enableExoPlayerDebugLogging = false

        // A sequential decoder supplies all eleven elements in index order, so every local is
        // overwritten and no starting value survives on this path.
        if (input.decodeSequentially()) {
            timeChangedInterval = input.decodeDoubleElement(descriptor, 0)
            bandwidthEstimateWeightLimit = input.decodeIntElement(descriptor, 1)
            languagePropertyNormalization = input.decodeBooleanElement(descriptor, 2)
            localDynamicDashWindowUpdateInterval = input.decodeNullableSerializableElement(descriptor, 3, Double.serializer(), null)
            useFiletypeExtractorFallbackForHls = input.decodeBooleanElement(descriptor, 4)
            useDrmSessionForClearPeriods = input.decodeBooleanElement(descriptor, 5)
            useDrmSessionForClearSources = input.decodeBooleanElement(descriptor, 6)
            shouldApplyTtmlRegionWorkaround = input.decodeBooleanElement(descriptor, 7)
            devicesThatRequireSurfaceWorkaround = input.decodeSerializableElement(descriptor, 8, devicesSerializer, null)
            enableImageMediaPlaylistThumbnailParsingForLive = input.decodeBooleanElement(descriptor, 9)
            enableExoPlayerDebugLogging = input.decodeBooleanElement(descriptor, 10)
        } else {
            // Elements may arrive in any order or not at all. Each index overwrites only its own
            // local, and a repeated key leaves the last value read.
            loop@ while (true) {
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> timeChangedInterval = input.decodeDoubleElement(descriptor, 0)
                    1 -> bandwidthEstimateWeightLimit = input.decodeIntElement(descriptor, 1)
                    2 -> languagePropertyNormalization = input.decodeBooleanElement(descriptor, 2)
                    3 -> localDynamicDashWindowUpdateInterval = input.decodeNullableSerializableElement(descriptor, 3, Double.serializer(), localDynamicDashWindowUpdateInterval)
                    4 -> useFiletypeExtractorFallbackForHls = input.decodeBooleanElement(descriptor, 4)
                    5 -> useDrmSessionForClearPeriods = input.decodeBooleanElement(descriptor, 5)
                    6 -> useDrmSessionForClearSources = input.decodeBooleanElement(descriptor, 6)
                    7 -> shouldApplyTtmlRegionWorkaround = input.decodeBooleanElement(descriptor, 7)
                    // The list read so far is given as the previous value, so the list serializer
                    // decides how a repeated element is combined.
                    8 -> devicesThatRequireSurfaceWorkaround = input.decodeSerializableElement(descriptor, 8, devicesSerializer, devicesThatRequireSurfaceWorkaround)
                    9 -> enableImageMediaPlaylistThumbnailParsingForLive = input.decodeBooleanElement(descriptor, 9)
                    10 -> enableExoPlayerDebugLogging = input.decodeBooleanElement(descriptor, 10)
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        // No missing-field check follows, because every element is optional. The arguments below
        // are positional, so their order must match the constructor's parameters.
        input.endStructure(descriptor)
        return TweaksConfig(
            timeChangedInterval,
            bandwidthEstimateWeightLimit,
            languagePropertyNormalization,
            localDynamicDashWindowUpdateInterval,
            useFiletypeExtractorFallbackForHls,
            useDrmSessionForClearPeriods,
            useDrmSessionForClearSources,
            shouldApplyTtmlRegionWorkaround,
            devicesThatRequireSurfaceWorkaround ?: emptyList(),
            enableImageMediaPlaylistThumbnailParsingForLive,
            enableExoPlayerDebugLogging
        )
    }
}
