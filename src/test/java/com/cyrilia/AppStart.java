/*
 * A command-line entry point that runs one Robolectric test through JUnitCore. It passes its
 * arguments as system properties, because JUnit creates the test class itself. The test starts
 * AccountServer and launches SplashActivity. It then follows Host.next until no further activity
 * starts within Host's wait, printing each screen's visible texts. The exit code is 0 only when
 * the run succeeded.
 */
package com.cyrilia;

import android.app.Activity;

import com.cyrilia.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.AccountServer;

/**
 * Starts the app as a user does, under Robolectric: the HTTP stand-in on the port of the data file's
 * so_url (args: DATA_FILE [PORT], 8765 by default), then SplashActivity; prints each screen that the
 * app reaches and its texts.
 */
public class AppStart {

    public static void main(String[] args) {
        // args[0] is required; without it an ArrayIndexOutOfBoundsException is thrown.
        System.setProperty("app.data", args[0]);
        System.setProperty("app.port", args.length > 1 ? args[1] : "8765");
        System.exit(JUnitCore.runClasses(Run.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            Host host = new Host();
            host.use(new AccountServer(new File(System.getProperty("app.data")), Integer.parseInt(System.getProperty("app.port"))));
            // The loop ends when next returns null, which happens after next has waited its ten
            // seconds with no new activity.
            for (Activity screen = host.launch(SplashActivity.class); screen != null; screen = host.next(screen)) {
                System.out.println("== " + screen.getClass().getSimpleName() + "\n" + Host.texts(screen));
            }
            // Not reached if anything before it throws; in that case the server is left running
            // until the process exits.
            host.server.stop();
        }
    }
}
