package com.talnemex;

import com.talnemex.baselib.app.ApplicationBase;

/**
 * The application of the tests of the libraries while the app's own application class is not in
 * the build yet: the libraries' base application with nothing added.
 */
public class TestApplication extends ApplicationBase {
}
