package com.fensaDex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part that Robolectric leaves out: it creates the real services, hands them
 * the intents that startService recorded, and gives bindService the real service's binder.
 */
final class SystemPart {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /** The running instance of the service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service s = services.get(cls);
        if (s == null) {
            s = Robolectric.buildService(cls).create().get();
            services.put(cls, s);
        }
        return (T) s;
    }

    /** Makes bindService on the class connect to the real service's binder. */
    <T extends Service> T bindable(Class<T> cls) {
        T s = service(cls);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                s.onBind(new Intent(app, cls)));
        return s;
    }

    /**
     * Hands every intent passed to startService to its service, as the system would; an
     * IntentService's worker runs each one before this returns. Local broadcasts and posted
     * runnables on the main looper run too. Returns the number of intents delivered.
     */
    int deliverStarted() {
        int n = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service s = service(classOf(intent));
            s.onStartCommand(intent, 0, ++startId);
            if (s instanceof IntentService) {
                shadowOf(workerLooper((IntentService) s)).idle();
            }
            idleMain();
            n++;
        }
        return n;
    }

    /** Runs what is posted to the main looper, delivering started intents, until the condition holds. */
    void until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            deliverStarted();
            idleMain();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Class<? extends Service> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper workerLooper(IntentService s) {
        try {
            Field f = IntentService.class.getDeclaredField("mServiceLooper");
            f.setAccessible(true);
            return (Looper) f.get(s);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
