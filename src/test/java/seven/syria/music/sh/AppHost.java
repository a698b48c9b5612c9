package seven.syria.music.sh;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android system's part under Robolectric: creates each service once (an IntentService again
 * after it stopped itself), hands a bound client the service's binder, delivers started intents,
 * and runs the main looper, IntentService workers and AsyncTasks until nothing is left to do.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final PausedExecutorService tasks = new PausedExecutorService();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;

    AppHost()
    {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // A new process: no receivers, playlist or cache maps are left from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio45250_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Robolectric hands a bound client one default binder, or one per intent: the audio
        // service is the default, the cache service answers its own intents.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        IBinder cache = service(AudioCacheService.class).onBind(null);
        for (String action : new String[] {null, AudioCacheService.ACTION_START})
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), cache);
        registerBundledTracks();
    }

    /**
     * The shadowed MediaPlayer plays only data sources whose media info it holds: each bundled
     * track, a one-second tone, is registered under its offset in the resource package.
     */
    void registerBundledTracks()
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : app.getResources().getStringArray(R.array.Audio45250_track_files)) {
            try (AssetFileDescriptor afd = app.getAssets().openFd("Audio45250/" + file)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    <T extends Service> T service(Class<T> cls)
    {
        ServiceController<?> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return cls.cast(controller.get());
    }

    ActivityController<Audio45250> startActivity()
    {
        ActivityController<Audio45250> controller = Robolectric.buildActivity(Audio45250.class).setup();
        idle();
        return controller;
    }

    void idle()
    {
        boolean busy = true;
        for (int round = 0; busy && round < 1000; ++round) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = tasks.runAll() > 0;
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
                busy = true;
            }
        }
    }

    void deliver(Intent intent)
    {
        Class<? extends Service> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = service(cls);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
            if (shadowOf(service).isStoppedBySelf())
                services.remove(cls).destroy();
        }
    }
}
