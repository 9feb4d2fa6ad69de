package com.aldevo.ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part under Robolectric, which records startService intents but creates no service:
 * starts each recorded service, one instance a class as Android would, and delivers broadcasts on
 * the main looper.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * keyed by class name, so each class has one instance until stop
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * counts up across all services, as each start gets a new id
     */
    private int startId;

    <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()));
    }

    /** Starts the service named by the intent and runs what it asks for at once. */
    <T extends Service> T start(Class<T> type, Intent intent) {
        // setClass makes the intent explicit, so runUntil can read its component
        app.startService(intent.setClass(app, type));
        // a single pass: starts what was recorded and idles the looper once
        runUntil(() -> true);
        return service(type);
    }

    /** Calls the service's onDestroy, as Android does when it stops, and forgets the instance. */
    void stop(Class<? extends Service> type) {
        // a later start builds a new instance with onCreate
        services.remove(type.getName()).onDestroy();
    }

    /** Starts the recorded services and delivers broadcasts until done holds, for 30 s at most. */
    void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            Intent intent;
            // loops until nothing is recorded, since a service may start other services from
            // onStartCommand
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                Service service = services.get(name);
                if (service == null) {
                    try {
                        // create runs onCreate only; onStartCommand is called directly below
                        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class))
                                .create().get();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    services.put(name, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            }
            // runs broadcast receivers and other work posted to the main thread
            shadowOf(Looper.getMainLooper()).idle();
            // checked after one full pass, so a done that is already true still runs one round
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                // gives the services' own threads time to work between passes
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
