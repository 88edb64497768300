package com.torbedor.backend;

import org.junit.rules.ExternalResource;

/**
 * Test code only: the backend replacement on its port for each test, as {@code @Rule}: started
 * before the test's own set-up, stopped after its tear-down.
 */
public final class BackendServerRule extends ExternalResource {

    private BackendServer mServer;

    @Override
    protected void before() throws Throwable {
        mServer = BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    @Override
    protected void after() {
        mServer.stop();
    }

    public BackendServer server() {
        return mServer;
    }
}
