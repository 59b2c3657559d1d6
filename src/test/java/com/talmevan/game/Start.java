/*
 * Drives the app from a script: play sets the app up much as GameTest does, but finds the launcher
 * through the package manager. GameTest also uses call to invoke activity methods by name. Output
 * goes to standard out: a > line echoing each call, then = with its result or ! with its
 * exception.
 */
package com.talmevan.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: Robolectric starts the application from the manifest as a phone does; this grants the
 * permissions that the manifest asks for, brings the launcher activity up, and then plays the
 * game's C# part from the file named by -Dcalls: one call a line, a method name then its
 * arguments, tab-separated. Each call's return value or exception is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneAudioRecord.class)
public class Start {
    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Every permission the manifest requests is granted before launch, so startup code that
        // checks permissions finds them granted.
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // -Dcalls must name a readable file. Without it, getProperty gives null and Paths.get
        // throws before any call is made.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isEmpty()) {
                continue;
            }
            // The limit -1 keeps trailing empty fields, so "Foo\tA\t" calls Foo with "A" and "".
            String[] words = line.split("\t", -1);
            System.out.println("> " + line.replace('\t', ' '));
            try {
                Object value = call(activity, words[0], Arrays.copyOfRange(words, 1, words.length));
                // Arrays such as a String[] print element by element; other values print by
                // toString, and null prints as null.
                System.out.println("= " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
            } catch (Exception e) {
                // invoke wraps the method's own exception in InvocationTargetException, so its
                // cause is printed. Lookup and argument-parsing failures print as they are.
                System.out.println("! " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
        }
    }

    /**
     * Calls the public method of that name and arity as Unity's AndroidJavaObject.Call does, then
     * lets the threads that it started finish and runs what they posted to the main looper.
     */
    static Object call(Object target, String name, String... args) throws Exception {
        // getMethods lists only public methods, inherited ones included. The first match on name
        // and count wins, so overloads of the same arity depend on getMethods order.
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length) {
                continue;
            }
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Only int, float and boolean parameters are converted; every other parameter gets
                // the raw string, so a non-String type fails in invoke. Boolean.valueOf is true
                // only for "true", in any case, so "1" gives false.
                values[i] = types[i] == int.class ? Integer.valueOf(args[i])
                        : types[i] == float.class ? Float.valueOf(args[i])
                        : types[i] == boolean.class ? (Object) Boolean.valueOf(args[i]) : args[i];
            }
            // Snapshot of live threads, so that afterwards only threads started during the call
            // are waited for.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            try {
                return method.invoke(target, values);
            } finally {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (!before.contains(thread)) {
                        // Each new thread gets up to 10 s; a thread still running after that is
                        // left behind, and the looper is drained anyway.
                        thread.join(10000);
                    }
                }
                // Runs work that the method or its threads posted to the main looper, so its
                // effects are logged before the caller reads them.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments");
    }
}
