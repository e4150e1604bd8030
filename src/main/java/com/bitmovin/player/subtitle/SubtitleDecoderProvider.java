/*
 * Picks a subtitle decoder for each ExoPlayer Format by its MIME type. TTML and SubRip get this
 * library's own decoders, and every other type goes to ExoPlayer's SubtitleDecoderFactory.DEFAULT;
 * supportsFormat reports the same split.
 */
package com.bitmovin.player.subtitle;

import com.bitmovin.player.subrip.SubripDecoder;
import com.bitmovin.player.ttml.TtmlDecoder;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderFactory;
import com.google.android.exoplayer2.util.MimeTypes;

import kotlin.jvm.functions.Function0;

public class SubtitleDecoderProvider implements SubtitleDecoderFactory {
    /**
     * Handed to each new TtmlDecoder without being invoked here.
     */
    private final Function0<Boolean> supportsTtmlCheck;

    public SubtitleDecoderProvider(Function0<Boolean> supportsTtmlCheck) {
        this.supportsTtmlCheck = supportsTtmlCheck;
    }

    @Override
    public SubtitleDecoder createDecoder(Format format) {
        // sampleMimeType must be non-null here, because a Java switch on a null String throws
        // NullPointerException.
        switch (format.sampleMimeType) {
            case MimeTypes.APPLICATION_TTML: {
                return new TtmlDecoder(supportsTtmlCheck);
            }
            case MimeTypes.APPLICATION_SUBRIP: {
                return new SubripDecoder();
            }

        }
        // Reached for any type other than the two cases above, for example WebVTT, which DEFAULT
        // decodes.
        return SubtitleDecoderFactory.DEFAULT.createDecoder(format);
    }

    @Override
    public boolean supportsFormat(Format format) {
        String mimeType = format.sampleMimeType;
        // Calling equals on the constants means a null MIME type does not throw here; TTML and
        // SubRip count as supported whatever DEFAULT reports.
        return MimeTypes.APPLICATION_TTML.equals(mimeType)
                || MimeTypes.APPLICATION_SUBRIP.equals(mimeType)
                || SubtitleDecoderFactory.DEFAULT.supportsFormat(format);
    }
}
