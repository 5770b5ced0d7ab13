package com.daltalix.bestcoverjfla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Hosts the app's services under Robolectric, doing what Android does and Robolectric leaves out:
 * Robolectric only records startService and bindService. Here each service class gets one real
 * instance, built with Robolectric.buildService when first bound or started; a bind connects to that
 * instance's onBind binder; drain() hands every started intent to its onStartCommand.
 */
public final class ServiceHost {

    /**
     * One round: the sleep between rounds and how far the main looper's clock moves in each round.
     */
    private static final long STEP_MS = 20;

    private static Application app;
    private static final Map<String, Service> services = new HashMap<>();
    private static final Map<String, IBinder> binders = new HashMap<>();
    // Robolectric records each bind as a start too; Android starts nothing for a bind, so drain() skips them.
    private static final Map<Intent, Integer> bindIntents = new IdentityHashMap<>();
    /**
     * Counts onStartCommand calls across all services, from 1 after each install.
     */
    private static int startId;

    private ServiceHost() {
    }

    /**
     * Starts the host afresh for this application. Static state outlives a test, so a new
     * application (a new test) starts it afresh by itself as well.
     */
    public static synchronized void install(Application application) {
        // The last test's services end as with their process: their receivers leave the shared
        // broadcast manager.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        app = application;
        services.clear();
        binders.clear();
        bindIntents.clear();
        startId = 0;
    }

    private static Application application() {
        // Robolectric gives each test its own application, so an identity check is enough to spot
        // a new test.
        if (app != RuntimeEnvironment.getApplication()) {
            install(RuntimeEnvironment.getApplication());
        }
        return app;
    }

    /** The running instance of a service class, created (onCreate) when first needed. */
    public static synchronized <T extends Service> T get(Class<T> cls) {
        // Called for its reset: a new test must not find the last test's instances.
        application();
        Service service = services.get(cls.getName());
        if (service == null) {
            // create() runs onCreate once per class. Later starts and binds reuse this instance.
            service = Robolectric.buildService(cls, new Intent(app, cls)).create().get();
            services.put(cls.getName(), service);
        }
        return cls.cast(service);
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        final ComponentName component = intent.getComponent();
        if (component == null) {
            // As on Android since API 21.
            throw new IllegalArgumentException("Service Intent must be explicit: " + intent);
        }
        try {
            // asSubclass throws ClassCastException when the component names a class that is not a
            // Service.
            return Class.forName(component.getClassName(), true, ServiceHost.class.getClassLoader())
                    .asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No service class for " + intent, e);
        }
    }

    /**
     * Called before Robolectric handles a bind: creates the service (the app always binds with
     * BIND_AUTO_CREATE) and registers its binder for this intent. Like Android, onBind runs once.
     */
    static synchronized void bound(Intent intent) {
        final Class<? extends Service> cls = serviceClass(intent);
        final Service service = get(cls);
        // Kept per class, not per intent: a later bind with another intent gets the first binder,
        // and onBind is not called again.
        IBinder binder = binders.get(cls.getName());
        if (binder == null) {
            binder = service.onBind(intent);
            binders.put(cls.getName(), binder);
        }
        // Must be set before Robolectric's bindService runs, which connects whatever binder is
        // registered for this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        // Counted per Intent object, so the same object bound twice skips two of its recorded
        // starts. A startService with any other Intent object is still delivered.
        bindIntents.merge(intent, 1, Integer::sum);
    }

    /**
     * Hands every intent started so far (startService, startForegroundService, a sent service
     * PendingIntent, which Robolectric records as a start) to its service's onStartCommand. An
     * IntentService runs onHandleIntent on its own worker thread. Returns how many were handed on.
     */
    public static synchronized int drain() {
        final Application application = application();
        int delivered = 0;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // Each recorded bind uses up one count. The entry goes once the count reaches zero.
            final Integer binds = bindIntents.remove(intent);
            if (binds != null) {
                if (binds > 1) {
                    bindIntents.put(intent, binds - 1);
                }
                continue;
            }
            get(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
            delivered++;
        }
        return delivered;
    }

    /**
     * Runs the app until done holds or timeoutMs passes: delivers started intents, runs the main
     * looper (its clock following real time) and lets other threads post their results. Returns done.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        return loop(done, timeoutMs);
    }

    /** Runs the app until a few rounds in a row find nothing to do; false if timeoutMs passes first. */
    public static boolean settle(long timeoutMs) {
        return loop(null, timeoutMs);
    }

    private static boolean loop(BooleanSupplier done, long timeoutMs) {
        // A wall-clock deadline, because the main looper's clock is moved by hand.
        final long end = System.currentTimeMillis() + timeoutMs;
        int quietRounds = 0;
        while (true) {
            // Any round with work starts the quiet count over.
            quietRounds = step() ? 0 : quietRounds + 1;
            // With done, it returns as soon as done holds, even while work remains. settle needs
            // three quiet rounds in a row.
            if (done != null ? done.getAsBoolean() : quietRounds >= 3) {
                return true;
            }
            // Checked after done, so a done that first holds in the last round still returns true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** One round; true when it found work: an intent, a due main-looper task or a busy worker. */
    private static boolean step() {
        // Drained first, so work that onStartCommand posts runs in this round's idleFor.
        boolean busy = drain() > 0;
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Read before idleFor: tasks queued before this round's run count as work.
        busy |= !main.isIdle();
        // Moves the looper clock by STEP_MS and runs what falls due, in step with the sleep in
        // loop().
        main.idleFor(Duration.ofMillis(STEP_MS));
        // The same lock as the static synchronized methods that add to services.
        synchronized (ServiceHost.class) {
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // Reads IntentService's private worker looper only to see whether it is busy.
                    // Its tasks run on the worker's own thread.
                    final Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    busy |= !shadowOf(worker).isIdle();
                }
            }
        }
        return busy;
    }

    /**
     * Robolectric shadow of ContextImpl, named in robolectric.properties: tells the host of each
     * bind before Robolectric connects it, so bindService reaches the real service.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class BindHook extends ShadowContextImpl {

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            bound(service);
            return super.bindService(service, connection, flags);
        }
    }

    /**
     * Robolectric shadow of Activity, named in robolectric.properties: Robolectric prepares a managed
     * dialog only when it creates it; Android prepares it on every showDialog, as here.
     */
    @Implements(Activity.class)
    public static class DialogHook extends ShadowActivity {

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Null the first time a dialog is shown. Then only super runs, which creates and
            // prepares it.
            final Dialog dialog = getDialogById(id);
            if (dialog != null) {
                // Android's own call: this form hands on to onPrepareDialog(id, dialog).
                ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                        ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }
}
