package com.flurry.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK's agent (no analytics service is reachable here): it keeps and logs the
 * events it is given and calls the registered session listener when a session starts. A session spans the app's
 * screens: it starts at the first screen of the app's process.
 */
public final class a {
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static final List<Map<String, String>> eventArgs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static boolean enabled = true;
    private static b listener;
    private static boolean sessionRunning;

    /** Registers the listener called when a session starts; the app does so once a process, before any session. */
    public static void a(b sessionListener) {
        listener = sessionListener;
        sessionRunning = false;
    }

    /** Logs an event with one parameter. */
    public static void a(String name, String value) {
        Map<String, String> args = new HashMap<String, String>();
        args.put(name, value);
        a(name, args);
    }

    /** Logs an event with its parameters. */
    public static void a(String event, Map<String, String> args) {
        Log.i("Flurry", event + " " + args);
        events.add(event);
        eventArgs.add(new HashMap<String, String>(args));
    }

    /** Whether analytics is on. */
    public static boolean a() {
        return enabled;
    }

    /** Turns analytics on or off. */
    public static void a(boolean on) {
        enabled = on;
    }

    /** Starts a session and tells the registered listener, unless the process's session is running. */
    public static void b() {
        if (sessionRunning) return;
        sessionRunning = true;
        if (listener != null) listener.a();
    }

    /** The names of the events logged so far. */
    public static List<String> c() {
        return new ArrayList<String>(events);
    }

    /** The parameters of the events logged so far, in order. */
    public static List<Map<String, String>> d() {
        return new ArrayList<Map<String, String>>(eventArgs);
    }

    /** Forgets the logged events. */
    public static void e() {
        events.clear();
        eventArgs.clear();
    }
}
