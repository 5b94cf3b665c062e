package com.bellarix.dangdutevie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the device's part: what the device would do for the app under Robolectric. It serves
 * the remote tracks on this machine (LocalServer), keeps one instance of each started service,
 * answers bindService for AudioService and AudioCacheService, and hands every intent that the app
 * starts to its service.
 */
public final class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final HttpServer server;
    private final Map<Class<?>, Service> services = new HashMap<>();

    public Host() throws Exception {
        server = LocalServer.start();
        // A new process: no cache map is left from an earlier one.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // The screens bind AudioService with its START or PLAY intent, AudioCacheService with a plain one.
        // AudioCacheService's binder comes first: AudioService binds it when it is created.
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        for (String action : new String[] {null, AudioService.ACTION_START, AudioService.ACTION_PLAY}) {
            bind(new Intent(action, null, app, AudioService.class), AudioService.class);
        }
    }

    private void bind(Intent intent, Class<? extends Service> type) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Runs the intents started so far (and those they start) on their services. */
    @SuppressWarnings("unchecked")
    public void runServices() throws Exception {
        idle(20);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(20)) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create()
                        .handleIntent().destroy();
            } else {
                service((Class<? extends Service>) type).onStartCommand(intent, 0, 1);
            }
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public void stop() {
        server.stop(0);
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }
}
