package com.torbedor.backend;

/**
 * Test code only: switches the billing stand-in of a running backend replacement to paid and back,
 * for the tests that need what a real payment leaves behind (a saved card, an active subscription).
 */
public final class PaidBilling {

    private PaidBilling() {
    }

    public static void set(BackendServer server, boolean paid) {
        server.setBillingPaidForTests(paid);
    }
}
