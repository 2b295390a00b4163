/*
 * Checks that the default uncaught-exception handler, as installed for the app under Robolectric,
 * writes a crash into a file under the app's files/crash directory. It calls the handler directly
 * instead of throwing, then reads the only file there and looks for the exception's class and
 * message.
 */
package cn.ac.alvario.utils;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J21: the Application installs the handler that writes a crash into the app's crash log. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    @Test
    public void uncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test"));

        File[] logs = new File(app.getFilesDir(), "crash").listFiles();
        // Exactly one crash file must exist after the single call.
        assertEquals(1, logs.length);
        String text = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(text, text.contains("IllegalStateException: boom in test"));
    }
}
