/*
 * Static hook that lets an optional implementation class remap remote-control key events; with
 * none installed, getKey returns the same event. init only loads that class by name, which runs
 * its static initialization, the place where it can call setImpl. If the class is absent, impl is
 * set to null.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.view.KeyEvent;

public class RemoteControllerKeyHandler {
    private static final String REMOTE_CONTROLLER_KEY_HANDLER_IMPL ="com.vallenex.itvfusion.tv.yourtv.RemoteControllerKeyHandlerImpl";
    private static Impl impl;

    public static void init() {
        try {
            Class.forName(RemoteControllerKeyHandler.REMOTE_CONTROLLER_KEY_HANDLER_IMPL);
        } catch (ClassNotFoundException e) {
            RemoteControllerKeyHandler.impl = null;
        }
    }

    public static void setImpl(Impl impl) {
        RemoteControllerKeyHandler.impl = impl;
    }


    public static KeyEvent getKey(KeyEvent event) {
        if (impl != null) {
            return impl.getKey(event);
        } else {
            return event;
        }
    }


    public static abstract class Impl {
        /**
         * Copies every field of the event except the key code, keeping timing, action, repeat
         * count, meta state, device, scan code, flags and source.
         */
        protected static KeyEvent createNewKeyEventWithChangedCode(KeyEvent event, int keyCode) {
            return new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(),
                    keyCode, event.getRepeatCount(), event.getMetaState(), event.getDeviceId(),
                    event.getScanCode(), event.getFlags(), event.getSource());
        }

        protected abstract KeyEvent getKey(KeyEvent event);
    }
}
