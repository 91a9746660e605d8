/*
 * Tests the crash file written by LercenkerUncaughtExceptionHandler without letting the handler
 * end the JVM. handle calls the private handleException on the singleton by reflection, after init
 * has installed the singleton as the default handler. The handler captured when each test instance
 * is made is put back afterwards. One test checks the file's name, frame and the order of its
 * content; the other checks that a null throwable writes nothing and returns false.
 */
package com.pelveren.lercenker.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.LogFolder;

@RunWith(RobolectricTestRunner.class)
public class LercenkerUncaughtExceptionHandlerTest {

    /** The JVM's own handler, put back so that the handler's exit cannot end later tests. */
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    /**
     * uncaughtException hands the throwable to handleException, which writes the crash file, and
     * then ends the process; the writing part is run here on its own, so the test JVM lives on.
     */
    private static boolean handle(Throwable ex) throws Exception {
        // getDeclaredMethod needs the exact parameter type Throwable, and setAccessible lets the
        // private method be called.
        Method handleException = LercenkerUncaughtExceptionHandler.class
                .getDeclaredMethod("handleException", Throwable.class);
        handleException.setAccessible(true);
        // The boxed boolean result is unboxed; anything thrown inside arrives wrapped in
        // InvocationTargetException.
        return (boolean) handleException.invoke(LercenkerUncaughtExceptionHandler.getInstance(), ex);
    }

    @Test
    public void crashWritesDeviceLinesAndStackTraceToTheLogFolder() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // init also installs the handler as the thread default, as the next line asserts.
        LercenkerUncaughtExceptionHandler.getInstance().init(context);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LercenkerUncaughtExceptionHandler);
        File folder = new File(LogFolder.getPath(context));

        // A wrapped cause, so the file must hold both the outer exception and its inner cause.
        assertTrue(handle(new IllegalStateException("outer", new ArithmeticException("inner cause"))));

        // Names are crash- followed by four digits, then five dash-separated pairs of digits, then
        // .log.
        File[] files = folder.listFiles((dir, name) -> name.matches("crash-\\d{4}(-\\d{2}){5}\\.log"));
        assertNotNull(files);
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The file is framed by dashes at its start and end.
        assertTrue(text.startsWith("-----"));
        assertTrue(text.contains("APP_VERSION_CODE=16\nAPP_VERSION_NAME=1.1.8\n"));
        assertTrue(text.contains("SDK_VERSION=35\n"));
        assertTrue(text.contains("java.lang.IllegalStateException: outer"));
        assertTrue(text.contains("java.lang.ArithmeticException: inner cause"));
        // Device lines come before the stack trace.
        assertTrue(text.indexOf("MODEL=") < text.indexOf("IllegalStateException"));
        assertTrue(text.endsWith("-----"));
    }

    @Test
    public void nullThrowableIsLeftToThePreviousHandler() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        LercenkerUncaughtExceptionHandler.getInstance().init(context);

        // A null throwable returns false and writes nothing.
        assertFalse(handle(null));
        File[] files = new File(LogFolder.getPath(context)).listFiles();
        // listFiles gives null when the folder does not exist, so both null and an empty array are
        // accepted.
        assertTrue(files == null || files.length == 0);
    }
}
