/*
 * The base for the app tests. Each test instance gets a new Host and a UserDefaults on the same
 * application, so test code and app code read and write the same settings. The @After method stops
 * whatever AccountServer the test started.
 */
package com.cyrilia;

import com.utils.UserDefaults;

import org.junit.After;

/** A test's host and settings; the stand-in that a test starts stops after it. */
abstract class AppTest {
    final Host host = new Host();
    /**
     * Field initializers run in order, so host.app already exists here.
     */
    final UserDefaults defaults = new UserDefaults(host.app);

    @After
    public void stopServer() {
        if (host.server != null) host.server.stop();
    }
}
