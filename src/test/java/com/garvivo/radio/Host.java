package com.garvivo.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Plays Android's part for the app's services under Robolectric: it creates a service for the
 * first intent to it, hands each intent to onStartCommand on the main thread, lets an
 * IntentService's own worker thread handle it, runs the background tasks and the broadcasts, hands
 * each service that the app starts on to it in turn, and destroys a service once it has stopped
 * itself, as Android does.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final Map<Class<?>, Integer> lastStartId = new LinkedHashMap<>();
    /** Workers of destroyed IntentServices, which end once the intent in hand is handled. */
    private final List<Thread> finishing = new ArrayList<>();
    private int startId;
    private int seen;

    /** The running instance of the service, created as Android creates it when there is none. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /** Hands the intent to the service that it names, without waiting for the service's work. */
    Service deliver(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = service(type);
        ShadowService shadow = shadowOf(service);
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        lastStartId.put(type, ++startId);
        service.onStartCommand(intent, 0, startId);
        // stopSelf() on the main thread: Android destroys the service before its worker takes
        // the next intent.
        if (shadow.isStoppedBySelf())
            destroy(type);
        return service;
    }

    /** Delivers the intent and runs everything it sets off until the app is quiet again. */
    void start(Intent intent) throws Exception {
        deliver(intent);
        settle();
    }

    void destroy(Class<?> type) {
        ServiceController<? extends Service> controller = running.remove(type);
        if (controller == null)
            return;
        if (controller.get() instanceof IntentService)
            finishing.add(((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).getThread());
        controller.destroy();
    }

    /**
     * Waits for the workers and background tasks, runs what they posted to the main thread,
     * destroys the IntentServices that have handled all their intents and delivers the intents
     * that the app started, until nothing is left to do.
     */
    void settle() throws Exception {
        while (true) {
            for (Thread worker : finishing)
                worker.join();
            finishing.clear();
            for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
                Service service = controller.get();
                if (service instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                    ShadowService shadow = shadowOf(service);
                    if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartId.get(service.getClass()))
                        destroy(service.getClass());
                }
            }
            FutureTask<Void> tasksDone = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone);
            tasksDone.get();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null)
                return;
            deliver(next);
        }
    }

    /** The broadcasts sent since the last call. */
    List<Intent> newBroadcasts() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<Intent> result = new ArrayList<>(all.subList(seen, all.size()));
        seen = all.size();
        return result;
    }
}
