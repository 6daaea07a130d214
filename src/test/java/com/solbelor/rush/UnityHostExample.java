/*
 * Reads the calls file line by line, invoking each named static method by reflection as a Unity
 * caller would, then after a fixed wait prints the log lines that appeared since the last print
 * and match SHOWN. The printed counter carries across calls, so each log entry is shown once,
 * right after the call that caused it. call picks among overloads by trying to convert every
 * argument with convert and keeping the candidate with the most non-String parameters. After the
 * last call the activity is torn down and the shutdown logs are printed too.
 */
package com.solbelor.rush;

import android.app.Activity;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part and no more. Launches the app, then makes each call of the file
 * named by -Dcalls (class, static method, arguments; tab-separated, one a line) as the game's C#
 * side does, and prints what comes back through UnitySendMessage and the bridges' logs.
 * Run: mvn -q test -Dtest=UnityHostExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The whole "tag: line" string must match, so only these tags, and only the listed Adjust and
     * FA messages, are printed.
     */
    private static final Pattern SHOWN = Pattern.compile(
            "(UnitySendMessage|Unity|GooglePlay|SDKGoogleCredential|GoogleBill): .*"
            + "|Adjust: .*(Added package|partner_params|revenue|currency).*|FA: Logging event: origin=app.*");
    private int printed;

    @Test
    public void run() throws Exception {
        ActivityController<? extends Activity> app = Host.launch();
        Host.bindMeasurementService();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            System.out.println("> " + line.replace('\t', ' '));
            // The -1 limit keeps trailing empty fields, so "Cls<TAB>M<TAB>" still passes one empty
            // argument and matches a one-parameter method.
            String[] fields = line.split("\t", -1);
            call(Class.forName(fields[0]), fields[1], Arrays.copyOfRange(fields, 2, fields.length), app.get());
            // The condition never holds, so this is a fixed 1.5 s of looper and background work
            // before printing.
            Host.await(1500, () -> false);
            print();
        }
        app.pause().stop().destroy();
        Host.await(500, () -> false);
        print();
    }

    /** The static method of that name and arity whose parameter types the arguments fit best. */
    private static void call(Class<?> cls, String name, String[] args, Activity activity) throws Exception {
        Method best = null;
        Object[] bestValues = null;
        int bestTyped = -1;
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != args.length)
                continue;
            Object[] values = new Object[args.length];
            int typed = 0;
            try {
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    values[i] = convert(type, args[i], activity);
                    // Candidates are scored by non-String parameters: for argument "5", M(int)
                    // scores 1 and beats M(String) at 0; ties keep the first one getMethods
                    // returned, whose order is not fixed.
                    typed += type == String.class ? 0 : 1;
                }
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (typed > bestTyped) {
                best = method;
                bestValues = values;
                bestTyped = typed;
            }
        }
        if (best == null)
            throw new NoSuchMethodException(cls.getName() + "." + name + Arrays.toString(args));
        // A null target because the method is static; an exception it throws arrives wrapped in
        // InvocationTargetException.
        Object result = best.invoke(null, bestValues);
        if (best.getReturnType() != void.class)
            System.out.println("= " + result);
    }

    /** Unity hands its current activity where a parameter takes one ("currentActivity"). */
    private static Object convert(Class<?> type, String arg, Activity activity) {
        if (type == String.class)
            return arg;
        if (type == int.class)
            return Integer.parseInt(arg);
        if (type == long.class)
            return Long.parseLong(arg);
        if (type == double.class)
            return Double.parseDouble(arg);
        // Only exact "true" or "false" count, since parseBoolean would read any other text as
        // false.
        if (type == boolean.class && (arg.equals("true") || arg.equals("false")))
            return Boolean.parseBoolean(arg);
        // isInstance lets a parameter of type Activity or any supertype, such as Context, take the
        // activity.
        if (type.isInstance(activity) && arg.equals("currentActivity"))
            return activity;
        throw new IllegalArgumentException(arg);
    }

    private void print() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printed < logs.size(); printed++) {
            // Multi-line messages are split so each trimmed line is matched and printed on its
            // own.
            for (String line : logs.get(printed).msg.split("\n")) {
                String shown = logs.get(printed).tag + ": " + line.trim();
                if (SHOWN.matcher(shown).matches())
                    System.out.println("  " + shown);
            }
        }
    }
}
