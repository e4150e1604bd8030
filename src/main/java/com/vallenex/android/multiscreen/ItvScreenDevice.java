/*
 * Holds an immutable description of one screen: its type, back-office identifier, display name,
 * local address and the communicator class that reaches it. Equality is not overridden, so lists
 * such as the one StbManager keeps match entries only as the very same object.
 */
package com.vallenex.android.multiscreen;

import java.net.InetAddress;

/**
 * A screen of the customer's multiscreen group: this device or one announced by a Hello over the
 * local network or the MSCS server.
 */
public class ItvScreenDevice {

    public enum Type {
        STB,
        STATIONARY,
        PHONE,
        TABLET;

        /** The type a Hello names, STATIONARY when it names none we know. */
        public static Type parse(String value) {
            // Matching ignores case, so "tablet" gives TABLET; null or a name not listed, such as
            // "watch", falls through to STATIONARY.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return STATIONARY;
        }
    }

    private final Type type;
    private final String identifier;
    private final String name;
    private final InetAddress address;
    private final Class<? extends AbsMseCommunicator> communicator;

    /**
     * @param communicator the communicator that reaches the device (null for this device)
     * @param address its address on the local network, null when it is reached through MSCS
     */
    public ItvScreenDevice(Type type, String identifier, String name, InetAddress address,
                           Class<? extends AbsMseCommunicator> communicator) {
        this.type = type;
        this.identifier = identifier;
        this.name = name;
        this.address = address;
        this.communicator = communicator;
    }

    public Type getType() {
        return type;
    }

    /** the device id the back office knows it by */
    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public Class<? extends AbsMseCommunicator> getCommunicator() {
        return communicator;
    }

    @Override
    public String toString() {
        // Log form such as "TABLET Den (42)"; null fields print as "null", as in this device's own
        // instances.
        return type + " " + name + " (" + identifier + ")";
    }
}
