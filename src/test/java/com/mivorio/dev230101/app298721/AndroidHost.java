package com.mivorio.dev230101.app298721;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part in the tests: starts each service that the app asks for as the manifest
 * declares it, runs the IntentServices' work to its end and delivers the local broadcasts.
 */
final class AndroidHost {
    private AndroidHost() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new LocalBroadcastManager for each test, so no receiver of an earlier test hears this
     * one's broadcasts; AsyncTasks run at once.
     */
    static void reset() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The local broadcasts with any of the actions, in the order sent.
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    /**
     * Starts the service with the intent and waits until an IntentService has handled it.
     */
    static <T extends Service> T start(Class<T> serviceClass, Intent intent) throws Exception {
        T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        finish(service);
        return service;
    }

    static Looper workerLooper(IntentService service) throws Exception {
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(service);
    }

    static void finish(Service service) throws Exception {
        if (service instanceof IntentService) {
            shadowOf(workerLooper((IntentService) service)).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts each service that was asked for, and those that they ask for in turn.
     */
    @SuppressWarnings("unchecked")
    static int startRequestedServices() throws Exception {
        int started = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
            started++;
        }
        return started;
    }
}
