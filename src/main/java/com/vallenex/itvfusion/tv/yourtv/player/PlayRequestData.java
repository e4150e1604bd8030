/*
 * Holds the parameters of one playback request: the content, play mode, position, direction, the
 * restricted-content flag and the extra start parameters. All of these are fixed at construction.
 * Only infoFinal can change: it starts as null and is set later through its setter.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;

public class PlayRequestData {

    private CommonInfo info;

    private PlayMode mode;

    private int position;

    private int direction;

    private boolean allowRestricted;

    private ExtraStartPlaybackParams extraStartPlaybackParams;

    /**
     * Stays null until setInfoFinal is called; the copy constructor carries over whatever value it
     * holds.
     */
    private CommonInfo infoFinal = null;



    public PlayRequestData(CommonInfo info, PlayMode mode, int position, int direction, boolean allowRestricted, ExtraStartPlaybackParams extraStartPlaybackParams) {
        this.info = info;
        this.mode = mode;
        this.position = position;
        this.direction = direction;
        this.allowRestricted = allowRestricted;
        this.extraStartPlaybackParams = extraStartPlaybackParams;
    }

    /**
     * Shallow copy: the new object shares the same info, mode, extra parameters and infoFinal
     * objects as the source.
     */
    public PlayRequestData(PlayRequestData requestData) {
        this.info = requestData.info;
        this.mode = requestData.mode;
        this.position = requestData.position;
        this.direction = requestData.direction;
        this.allowRestricted = requestData.allowRestricted;
        this.extraStartPlaybackParams = requestData.extraStartPlaybackParams;
        this.infoFinal = requestData.infoFinal;
    }

    public CommonInfo getInfo() {
        return info;
    }

    public PlayMode getMode() {
        return mode;
    }

    public int getPosition() {
        return position;
    }

    public int getDirection() {
        return direction;
    }

    public boolean isAllowRestricted() {
        return allowRestricted;
    }

    public ExtraStartPlaybackParams getExtraStartPlaybackParams() {
        return extraStartPlaybackParams;
    }

    public CommonInfo getInfoFinal() {
        return infoFinal;
    }

    public void setInfoFinal(CommonInfo infoFinal) {
        this.infoFinal = infoFinal;
    }
}
