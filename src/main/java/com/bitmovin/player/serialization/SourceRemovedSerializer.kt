/*
 * Converts PlayerEvent.SourceRemoved to and from a two-element structure, with the source at index
 * 0 and the Int index at index 1, both required. The Source value goes through a contextual
 * serializer, so the serializers module of the format in use decides how a Source is written.
 * Decoding records each element it reads as a bit, 1 for source and 2 for index. It throws a
 * missing-field error unless both bits are set before the event is built.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.bitmovin.player.serialization

import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.source.Source
import kotlinx.serialization.ContextualSerializer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object SourceRemovedSerializer : KSerializer<PlayerEvent.SourceRemoved> {
    /**
     * Uses a serializer registered for Source in the format's module, and falls back to
     * polymorphic handling of Source when none is registered.
     */
    private val sourceSerializer = ContextualSerializer(Source::class, PolymorphicSerializer(Source::class), emptyArray())

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.bitmovin.player.api.event.PlayerEvent.SourceRemoved", null, 2).apply {
            addElement("source", false)
            addElement("index", false)
        }

    override fun serialize(encoder: Encoder, value: PlayerEvent.SourceRemoved) {
        val output = encoder.beginStructure(descriptor)
        output.encodeSerializableElement(descriptor, 0, sourceSerializer, value.source)
        output.encodeIntElement(descriptor, 1, value.index)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): PlayerEvent.SourceRemoved {
        val input = decoder.beginStructure(descriptor)

        var source: Source? = null
        var index = 0
        // Bit mask of the elements that were read
        var seen = 0

        if (input.decodeSequentially()) {
            source = input.decodeSerializableElement(descriptor, 0, sourceSerializer, null)
            index = input.decodeIntElement(descriptor, 1)
            // Mask 3 marks both elements as read, because a sequential decoder supplies every
            // element in order.
            seen = 3
        } else {
            loop@ while (true) {
                when (val selection = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        // The source read so far is passed back as the previous value, so a
                        // repeated source key is decoded with the earlier result in hand.
                        source = input.decodeSerializableElement(descriptor, 0, sourceSerializer, source)
                        seen = seen or 1
                    }
                    1 -> {
                        index = input.decodeIntElement(descriptor, 1)
                        seen = seen or 2
                    }
                    else -> throw UnknownFieldException(selection)
                }
            }
        }

        input.endStructure(descriptor)
        // Example: input that carries only index gives seen = 2, and 2 and 3 = 2, so the exception
        // names source as missing. This check is what keeps the source!! below from meeting a
        // null.
        if ((seen and 3) != 3) {
            throwMissingFieldException(seen, 3, descriptor)
        }
        return PlayerEvent.SourceRemoved(source!!, index)
    }
}
