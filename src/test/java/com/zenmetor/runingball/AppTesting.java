package com.zenmetor.runingball;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.talrerio.stats.LocalServer;

/**
 * What the tests share: the SDKs' static state lives on across the tests of one JVM, and the
 * SDKs work on threads of their own.
 */
public final class AppTesting {

    /**
     * Lets the ad SDK's threads and the stats SDK's upload records of an earlier test end (at most 20 s each), then
     * forgets the singletons and cached contexts they left.
     */
    public static void resetStatics() throws Exception {
        // Polls for any thread other than this one with a com.tapdaq.sdk frame on its stack.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && sdkThreadsRunning(); )
            Thread.sleep(20);
        // The empty task runs after every task queued before it on the serial executor, so earlier
        // upload records are done.
        FutureTask<Void> uploadsRecorded = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(uploadsRecorded);
        uploadsRecorded.get(20, TimeUnit.SECONDS);
        set(Class.forName("com.tapdaq.sdk.Tapdaq"), null, "tapdaq", null);
        set(LocalServer.class, null, "appContext", null);
        set(Class.forName("com.talrerio.stats.StatManager"), null, "instance", null);
        set(Class.forName("com.talrerio.stats.StatDatabase"), null, "instance", null);
        Class<?> settings = Class.forName("com.talrerio.stats.StatSettings");
        set(settings, settings.getEnumConstants()[0], "prefs", null);
    }

    private static boolean sdkThreadsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.tapdaq.sdk."))
                    return true;
        return false;
    }

    public static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Runs the main looper until the condition holds, at most 30 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The main looper is idled on each turn so work posted to it runs before the check.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the stand-ins have logged a line holding all the parts. */
    public static void awaitStandInsLog(final String... parts) throws Exception {
        await("the stand-ins' log to show " + String.join(" ", parts), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The path is relative to the working directory. One line must hold every part.
                for (String line : Files.readAllLines(Paths.get("stubs/stand-ins.log"), StandardCharsets.UTF_8)) {
                    boolean all = true;
                    for (String part : parts)
                        all &= line.contains(part);
                    if (all)
                        return true;
                }
                return false;
            }
        });
    }
}
