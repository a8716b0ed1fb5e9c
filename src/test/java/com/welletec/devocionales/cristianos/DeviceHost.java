package com.welletec.devocionales.cristianos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's part under Robolectric, which records startService and bindService calls but
 * runs no service: one instance per service class gets every started intent, binding hands out the
 * instance's binder, storage is mounted, the media player learns a WAV's duration from its header as
 * a device decoding it would, and the stand-in podcast host serves the sample episodes.
 */
final class DeviceHost {
    private static final String PREFIX = "com.welletec.devocionales.cristianos.";
    private static final String[] AUDIO_ACTIONS = {null, "START", "PLAY", "PAUSE", "STOP", "NEXT", "PREVIOUS"};
    private static final String[] CACHE_ACTIONS = {null, "START", "DOWNLOAD", "DELETE", "SAVE_CACHE", "LOAD_CACHE"};

    final Application app = RuntimeEnvironment.getApplication();
    final PodcastHost podcastHost = new PodcastHost();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Runnable> bindings = new HashMap<>();
    private int startId;

    DeviceHost() throws IOException {
        // a fresh process: Robolectric keeps the app's static state from one test to the next
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        Podcast_1614786984_651549828a_PlaylistManager.setCurrentPlaylist(null);
        startPodcastHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int duration = wavDuration(ReflectionHelpers.getField(source, "dataSource"));
            return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
        register(AudioCacheService.class, "AudioCache.action.", CACHE_ACTIONS);
        register(AudioService.class, "audio.action.", AUDIO_ACTIONS);
    }

    /** The sample episodes' uris name the port, so a run waits while another run holds it. */
    private void startPodcastHost() throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                podcastHost.start();
                return;
            } catch (java.net.BindException e) {
                if (attempt > 600) {
                    throw e;
                }
                sleep(100);
            }
        }
    }

    /** Ends the stand-in host and every service, so none of them lingers into the next test. */
    void close() {
        podcastHost.stop();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Stops a service as the system would once it is idle; the next use creates a new instance. */
    void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
        Runnable rebind = bindings.get(type.getName());
        if (rebind != null) {
            // binding hands out the new instance's binder, not the destroyed one's
            rebind.run();
        }
    }

    /** Runs the main looper and delivers started services until nothing has happened for a while. */
    void settle() {
        waitFor(null);
    }

    /** Like settle, but returns as soon as the condition holds; fails after 20 seconds. */
    void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition != null && condition.getAsBoolean()) {
                return;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
                quietSince = System.currentTimeMillis();
            } else if (condition == null && System.currentTimeMillis() - quietSince > 300) {
                return;
            } else {
                sleep(10);
            }
        }
        if (condition != null) {
            throw new AssertionError("condition not met in time");
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                service(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            controller = services.get(name);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void register(Class<? extends Service> type, String actionPrefix, String[] actions) {
        bindings.put(type.getName(), () -> register(type, actionPrefix, actions));
        IBinder binder = service(type).onBind(new Intent(app, type));
        for (String action : actions) {
            Intent intent = new Intent(action == null ? null : PREFIX + actionPrefix + action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        }
    }

    /** Duration in ms of a PCM WAV file or url (from its header), or -1 when it can't be read. */
    static int wavDuration(String source) {
        try (InputStream in = source.startsWith("http") ? new URL(source).openStream() : new FileInputStream(source)) {
            byte[] header = new byte[44];
            new DataInputStream(in).readFully(header);
            long byteRate = le(header, 28);
            long dataSize = le(header, 40);
            return byteRate > 0 ? (int) (dataSize * 1000 / byteRate) : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    private static long le(byte[] b, int at) {
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Robolectric also lists a bindService call among the started services; a device does not
     * start a service it only binds. Registered in robolectric.properties.
     */
    @Implements(Instrumentation.class)
    public static class BindIsNotStart extends ShadowInstrumentation {
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            List<?> started = ReflectionHelpers.getField(this, "startedServices");
            int before = started.size();
            boolean bound = super.bindService(intent, connection, flags);
            if (started.size() > before) {
                started.remove(before);
            }
            return bound;
        }
    }
}
