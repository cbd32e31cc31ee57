/*
 * Base for AudioCacheService tests. Before each test it starts an HTTP server on a free loopback
 * port, registers a receiver that keeps the cache's and FileDownloader's broadcasts, and starts
 * and binds the cache service. Subclasses call the cache through acs or downloaded; runNext then
 * runs the IntentService the cache started, to completion. got, await and statuses read what was
 * received. After each test the release latch is opened so a held /slow response can finish, and
 * the server stops.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs AudioCacheService started and bound, an HTTP server on a loopback port, and a receiver
 * that keeps the cache's and the downloader's broadcasts.
 */
abstract class CacheTestBase {
    static final String PKG = "com.mivorio.dev459376.app768917.";
    /**
     * 100 KB, which is 102400 bytes, sent as two halves of 51200.
     */
    static final int SIZE = 100 * 1024;

    Application app;
    HttpServer server;
    ServiceController<AudioCacheService> controller;
    AudioCacheService acs;
    /**
     * Each broadcast the receiver gets, in order of arrival; got filters it by action.
     */
    final List<Intent> received = new ArrayList<Intent>();
    /** Holds the rest of the /slow body back until released. */
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServiceAndServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::serve);
        server.start();

        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"})
            filter.addAction(PKG + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        final Intent start = new Intent(PKG + "AudioCache.action.START", null, app, AudioCacheService.class);
        // The service is created and then started with START before it is bound.
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        @SuppressWarnings("unchecked")
        final ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(start);
        acs = binder.serviceRef.get();
    }

    @After
    public void stopServer() {
        // Releases a /slow response still waiting on the latch before the server stops.
        release.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/missing")) {
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        // Content type by path: /page gives an HTML type written in mixed case, /type/audio_wav
        // gives audio/wav, and anything else gives audio/mpeg.
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "Text/HTML; charset=utf-8"
                : path.startsWith("/type/") ? path.substring(6).replace('_', '/') : "audio/mpeg");
        // Announces the full SIZE up front, so a client that stops after the first half sees a
        // short body.
        exchange.sendResponseHeaders(200, SIZE);
        final OutputStream out = exchange.getResponseBody();
        try {
            out.write(body(), 0, SIZE / 2);
            out.flush();
            if (path.startsWith("/slow"))
                release.await(10, TimeUnit.SECONDS);
            out.write(body(), SIZE / 2, SIZE / 2);
        } catch (IOException | InterruptedException e) {
            // The client went away (a cancelled download).
        } finally {
            exchange.close();
        }
    }

    /**
     * Same bytes on every call: byte i is i * 31 cut to 8 bits, so index 9 gives 279 - 256 = 23.
     * Tests can compare a downloaded file against it.
     */
    static byte[] body() {
        final byte[] body = new byte[SIZE];
        for (int i = 0; i < SIZE; i++)
            body[i] = (byte) (i * 31);
        return body;
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts the service intent started first and not yet run, as the system would (the intent
     * crosses a parcel), and waits for its work.
     */
    <T extends IntentService> void runNext(Class<T> type) {
        // The parcel round trip gives a fresh intent with only what survives parceling, as a real
        // start would.
        final Parcel parcel = Parcel.obtain();
        shadowOf(app).getNextStartedService().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Intent next = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the test's class loader, parcelable extras of app classes could not be read
        // back.
        next.setExtrasClassLoader(type.getClassLoader());
        assertEquals(type.getName(), next.getComponent().getClassName());
        // A fresh controller runs each intent, so start id 1 is always new to it.
        final ServiceController<T> service = Robolectric.buildService(type, next).create().startCommand(0, 1);
        finish(service);
    }

    /** Waits until the IntentService's queue is done, stops it, and delivers its broadcasts. */
    static void finish(ServiceController<? extends IntentService> service) {
        // mServiceLooper is the IntentService's worker looper. Draining it runs onHandleIntent,
        // and idling the main looper afterwards delivers the broadcasts that work queued.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<Intent> got(String action) {
        final List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : received) {
            if (intent.getAction().equals(PKG + action))
                found.add(intent);
        }
        return found;
    }

    /** Delivers main-thread work until the broadcast has come (work of AsyncTasks or a running download). */
    Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, roughly ten seconds, before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!got(action).isEmpty())
                return got(action).get(0);
            Thread.sleep(10);
        }
        // fail throws, so the return below it is never reached.
        fail("no " + action);
        return null;
    }

    /**
     * STATUS extras of the status broadcasts for that one URI, in the order they came.
     */
    List<String> statuses(String uri) {
        final List<String> statuses = new ArrayList<String>();
        for (Intent intent : got("AudioCache.broadcast.STATUS_CHANGE")) {
            if (uri.equals(intent.getStringExtra(PKG + "extra.FILE")))
                statuses.add(intent.getStringExtra(PKG + "extra.STATUS"));
        }
        return statuses;
    }

    /** Downloads the path's file through the cache and returns its URI. */
    String downloaded(String path) {
        final String uri = url(path);
        acs.download(uri, false, false);
        // The cache only starts FileDownloader; runNext runs that download here and now.
        runNext(FileDownloader.class);
        return uri;
    }
}
