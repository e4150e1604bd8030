/*
 * Process-wide holder for the current StreamSaver and ScreenSaver. getInstance returns null until
 * initialize runs, and calling initialize again replaces the holder, dropping any registered
 * savers.
 */
package com.vallenex.itvfusion.tv.yourtv;

import com.vallenex.itvfusion.tv.yourtv.inactivity.ScreenSaver;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaver;

public class AtvServiceLocator {

    private static AtvServiceLocator sInstance;

    private StreamSaver streamSaver;
    private ScreenSaver screenSaver;

    private AtvServiceLocator() {

    }

    public static void initialize() {
        sInstance = new AtvServiceLocator();
    }

    public static AtvServiceLocator getInstance() {
        return sInstance;
    }

    public StreamSaver getStreamSaver() {
        return streamSaver;
    }

    public void setStreamSaver(StreamSaver pStreamSaver) {
        streamSaver = pStreamSaver;
    }

    public ScreenSaver getScreenSaver() {
        return screenSaver;
    }

    public void setScreenSaver(ScreenSaver pScreenSaver) {
        screenSaver = pScreenSaver;
    }

    /**
     * Drops both saver references; the holder itself stays registered.
     */
    public void clear() {
        setStreamSaver(null);
        setScreenSaver(null);
    }
}
