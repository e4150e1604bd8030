/*
 * Converts PlayerEvent.Playing to and from any kotlinx.serialization format as a structure with
 * one required double element, time. serialize writes that element between beginStructure and
 * endStructure. deserialize accepts either a sequential decoder or one that reports element
 * indices, and records the element it read in a bit mask. It fails with a missing-field error when
 * time never appeared.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.bitmovin.player.serialization

import com.bitmovin.player.api.event.PlayerEvent
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Serializer for [PlayerEvent.Playing].
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object PlayingSerializer : KSerializer<PlayerEvent.Playing> {
    /**
     * Index 0 is the only element and is marked non-optional, so serialize writes it every time
     * and deserialize's mask check requires it.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.bitmovin.player.api.event.PlayerEvent.Playing", null, 1).apply {
            addElement("time", false)
        }

    override fun serialize(encoder: Encoder, value: PlayerEvent.Playing) {
        val output = encoder.beginStructure(descriptor)
        output.encodeDoubleElement(descriptor, 0, value.time)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): PlayerEvent.Playing {
        val input = decoder.beginStructure(descriptor)

        var time = 0.0
        // Bit mask of the elements that were read
        var seen = 0

        // A sequential decoder promises every element in index order, so the single element is
        // read directly and its bit is set at once.
        if (input.decodeSequentially()) {
            time = input.decodeDoubleElement(descriptor, 0)
            seen = 1
        } else {
            loop@ while (true) {
                when (val index = input.decodeElementIndex(descriptor)) {
                    // DECODE_DONE ends the structure; any index other than 0 is rejected rather
                    // than skipped.
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        time = input.decodeDoubleElement(descriptor, 0)
                        seen = seen or 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        input.endStructure(descriptor)
        // Bit 1 stands for index 0. A structure that ended without time leaves seen at 0, and 0
        // and 1 is 0, which reaches the exception.
        if ((seen and 1) != 1) {
            throwMissingFieldException(seen, 1, descriptor)
        }
        return PlayerEvent.Playing(time)
    }
}
