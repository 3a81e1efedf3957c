/*
 * Maps numeric session event codes, from 1 through 9999, to named session, connectivity, power and
 * hardware events.
 */
package com.prirono.bio2.model;

public enum SessionEventType  {
    SESSION_STARTED(1),
    BLE_NO_DATA(2001),
    MAX_SESSION_LEN(2012),
    GH_EVT_NET_CONNECTED(4000),
    GH_EVT_SERVER_UNREACHABLE(4001),
    GH_EVT_SERVER_OK(4002),
    GH_EVT_FAILED_TO_PLAY_MEDIA(4003),
    GH_EVT_POWER_DISCONNECTED(4004),
    GH_EVT_POWER_CONNECTED(4005),
    GH_EVT_NET_DISCONNECTED(4006),
    BIO_HARDWARE_CONNECTED(4007),
    BIO_HARDWARE_NOT_CONNECTED(4008),
    SESSION_FINISHED(9999),
    ;

    private int value;

    private SessionEventType(int value) {
        this.value = value;
    }

    /**
     * Scans every constant in order; any code not listed, for example 2, throws
     * IllegalArgumentException instead of returning null.
     */
    public static SessionEventType getByValue(int value) {
        for (SessionEventType e : SessionEventType.values()) {
            if (e.value == value)
                return e;
        }

        throw new IllegalArgumentException("No session event type defined with value " + value);
    }

    public int getValue() {
        return value;
    }
}
