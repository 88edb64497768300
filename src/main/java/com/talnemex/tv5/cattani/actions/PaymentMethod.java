/*
 * Payment methods with integer codes; some share a code, e.g. BILLING, BASE and BASIC are 0.
 */
package com.talnemex.tv5.cattani.actions;

public enum PaymentMethod {
    BILLING(0),
    BASE(0),
    BASIC(0),
    MOBILE(1),
    CARD(2),
    CARDS(2),
    GATEWAY(3),
    CABLE_TV(4),
    MGTS_INTEGRATION(5),
    OTHER(7);

    public int getValue() {
        return value;
    }

    private int value;

    PaymentMethod(int typeCode) {
        value = typeCode;
    }
}
