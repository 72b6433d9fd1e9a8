/*
 * Static helpers. checkAndExtract copies the top-level assets into the app's private files folder,
 * and stop closes the tunnel through SSLHelper. A file that already exists is never overwritten,
 * so a changed asset with the same name is not copied again.
 */
package com.cyrilia.model;

import android.content.Context;

import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class OurUtility {

    /** Copies each file of the app's assets that the files folder lacks into it. */
    public static void checkAndExtract(Context context) throws Exception {
        // list("") returns the names at the root of the assets; a null result ends the method
        // without copying anything.
        String[] names = context.getAssets().list("");
        if (names == null) return;
        for (String name : names) {
            File target = new File(context.getFilesDir(), name);
            // Existing targets are kept as they are, which makes repeated calls cheap.
            if (target.exists()) continue;
            // Any exception while opening or copying skips only this entry, and the loop goes on
            // with the next name.
            try (InputStream in = context.getAssets().open(name)) {
                Files.copy(in, target.toPath());
            } catch (Exception notAFile) {
                // asset folders are not copied
            }
        }
    }

    /** Closes the SSL tunnel, if one runs. */
    public static void stop() {
        SSLHelper.stop();
    }
}
