package com.prilezo.arabic.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Does the Android host's part for the tests, which Robolectric leaves to them: hands the bound
 * services' real binders to the host, opens the audio screen from the launcher's tile, and runs the
 * services that the app starts.
 */
final class TestHost {

    static AudioService audioService;
    static AudioCacheService cacheService;

    private TestHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drops the LocalBroadcastManager, a process-wide singleton, with the receivers that earlier
     * tests' services left registered, as a new process would.
     */
    static void freshBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates AudioService and AudioCacheService and hands their binders to the host, as the system
     * does when the screen binds them. Every track plays as a 60 s file.
     */
    static void bindServices() {
        freshBroadcasts();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.prilezo.arabic.audio.audio.action.START", null, app(), AudioService.class),
                new ComponentName(app(), AudioService.class), audioService.onBind(null));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.prilezo.arabic.audio.AudioCache.action.START", null, app(), AudioCacheService.class),
                new ComponentName(app(), AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Starts the launcher activity, taps its first tile and starts the screen that the tap opens.
     */
    static ActivityController<Audio66753> openAudioScreen() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView grid = findRecycler(dashboard.getWindow().getDecorView());
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        ActivityController<Audio66753> screen = Robolectric.buildActivity(Audio66753.class, intent).setup();
        idle();
        return screen;
    }

    static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs each service start that the app asked for, in order: the two bound services get it
     * through onStartCommand, the intent services through onHandleIntent on a new instance.
     */
    static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            idle();
        }
    }
}
