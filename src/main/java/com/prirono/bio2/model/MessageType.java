/*
 * Maps numeric message codes to message kinds; the codes have gaps, so 5, 12, 14 and 15 have no
 * constant.
 */
package com.prirono.bio2.model;

public enum MessageType {
    HELLO(0),
    SESSION_EVENT(1),
    IBI(2), // inter-beat interval
    BVP(3),
    HRV(4),
    TGSR(6),
    TTEMP(7),
    TRESP(8),
    RAWFILE(9),
    BPHEG(10),
    PRES(11),
    PRES2(16),
    PRES3(17),
    CO2(13),
    RES(18),
    RES2(19);

    private int value;

    private MessageType(int value) {
        this.value = value;
    }

    /**
     * Scans values() in order; an unmapped code throws IllegalArgumentException.
     */
    public static MessageType getByValue(int value) {
        for (MessageType e : MessageType.values()) {
            if (e.value == value)
                return e;
        }

        throw new IllegalArgumentException("No message type defined with value " + value);
    }

    public int getValue() {
        return value;
    }
}
