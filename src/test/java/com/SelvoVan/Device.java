package com.SelvoVan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's part for the tests and the start runner. Robolectric records startService
 * and bindService but runs no service: this creates each started service once, delivers its
 * intents, hands the bound services' ServiceBinders to bindService, runs the IntentService workers
 * and AsyncTasks to their end, gives every media source a length, and serves "remote" files from a
 * local HTTP server on 127.0.0.1.
 */
public final class Device {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final AtomicInteger tasks = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private static final java.util.List<Intent> bindOnly = new ArrayList<>();
    private static HttpServer server;
    private static int startId;

    private Device() {
    }

    public static void install() {
        // the services of earlier tests are gone; their receivers must not answer this test's broadcasts
        services.clear();
        files.clear();
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        tasks.set(0);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                }
                finally {
                    tasks.decrementAndGet();
                }
            });
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric matches a binding by Intent.filterEquals: the intents the screen binds with
        bind(app, AudioService.class, "com.SelvoVan.audio.action.PLAY");
        bindOnly.clear();
        bindOnly.add(bind(app, AudioService.class, "com.SelvoVan.audio.action.START"));
        bindOnly.add(bind(app, AudioCacheService.class, "com.SelvoVan.AudioCache.action.START"));
    }

    private static Intent bind(Application app, Class<? extends Service> c, String action) {
        Intent intent = new Intent(action, null, app, c);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c),
                service(c).onBind(intent));
        return intent;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> c) {
        Service s = services.get(c);
        if (s == null) {
            s = Robolectric.buildService(c).create().get();
            services.put(c, s);
        }
        return (T) s;
    }

    /** Runs the main looper, the started services, the workers and the tasks until all are quiet. */
    public static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists each bindService intent as started too; the screen's START
                // intents are what it binds with, and a START asks nothing of either service
                if (isBindOnly(intent)) {
                    continue;
                }
                try {
                    Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(c).onStartCommand(intent, 0, ++startId);
                }
                catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
            for (Service s : new ArrayList<>(services.values())) {
                if (s instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(s, "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
            while (tasks.get() > 0 && System.currentTimeMillis() < end) {
                busy = true;
                try {
                    Thread.sleep(5);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    private static boolean isBindOnly(Intent intent) {
        for (Intent bound : bindOnly) {
            if (bound.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** The player screen, created, started, resumed and run until quiet. */
    public static ActivityController<Audio71720> activity() {
        ActivityController<Audio71720> controller = Robolectric.buildActivity(Audio71720.class).setup();
        idle();
        return controller;
    }

    /** Serves body at path on the local server; returns its URL. */
    public static String serve(String path, String contentType, byte[] body) {
        try {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.setExecutor(Executors.newCachedThreadPool());
                server.createContext("/", exchange -> {
                    Object[] file = files.get(exchange.getRequestURI().getPath());
                    if (file == null) {
                        exchange.sendResponseHeaders(404, -1);
                    }
                    else {
                        byte[] data = (byte[]) file[1];
                        exchange.getResponseHeaders().set("Content-Type", (String) file[0]);
                        exchange.sendResponseHeaders(200, data.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(data);
                        }
                    }
                    exchange.close();
                });
                server.start();
            }
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        files.put(path, new Object[] {contentType, body});
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
