/*
 * Plays the Android system's part for the app's services under Robolectric. The constructor reads
 * the services declared in the manifest, builds and creates one instance of each, and registers
 * its binder so that bindService calls made with the app's intents connect to that instance. run()
 * then loops for the given time: it hands every recorded startService intent to the matching
 * instance's onStartCommand with a rising start id, then idles the main looper. replace swaps in
 * another instance for a declared class, and destroyAll ends every instance.
 */
package rene.descartes.quotes.dubapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part for the app's services under Robolectric: one instance of each service of
 * the manifest, whose binder answers bindService and which gets every startService intent.
 */
final class ServiceHost {

    /** The actions of the intents the app binds its services with (null: none). */
    private static final String[] BIND_ACTIONS = {null, "rene.descartes.quotes.dubapps.audio.action.START",
            "rene.descartes.quotes.dubapps.audio.action.PLAY", "rene.descartes.quotes.dubapps.AudioCache.action.START"};

    private final Application app;
    /**
     * Keyed by fully qualified class name, the form of both ServiceInfo.name and an intent's
     * component class name; at most one instance per name.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * One counter for all services and never reset, so start ids run 1, 2, 3 in delivery order
     * across services.
     */
    private int startId;

    ServiceHost(Application app) throws Exception {
        this.app = app;
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo service : info.services) {
            Service instance = service(service.name);
            answerBinds(new ComponentName(app, service.name), instance);
        }
    }

    /**
     * Robolectric answers a bind by the whole intent (action and component), not by the component
     * alone: the service's binder is registered under each action the app binds with.
     */
    private void answerBinds(ComponentName name, Service instance) {
        // The binder is taken once per instance by calling onBind directly with a component-only
        // intent, and reused for every action.
        IBinder binder = instance.onBind(new Intent().setComponent(name));
        // The null entry gives an intent with no action, which answers binds made by component
        // alone.
        for (String action : BIND_ACTIONS) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setComponent(name), name, binder);
        }
    }

    @SuppressWarnings("unchecked")
    Service service(String className) throws ClassNotFoundException {
        Service service = running.get(className);
        if (service == null) {
            // create() runs onCreate before the instance is cached, so each service is created
            // once however often it is asked for.
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            running.put(className, service);
        }
        return service;
    }

    /** Gives the intents and binds of the declared service to this instance (e.g. a test's subclass) instead. */
    void replace(Class<? extends Service> declared, Service instance) {
        // The previous instance is dropped from the map without onDestroy, so destroyAll no longer
        // reaches it.
        running.put(declared.getName(), instance);
        answerBinds(new ComponentName(app, declared), instance);
    }

    /** Ends every service, as the host does when the app goes away. */
    void destroyAll() {
        for (Service service : running.values()) {
            // onDestroy is called directly on each instance, outside any Robolectric service
            // controller.
            service.onDestroy();
        }
        running.clear();
    }

    /** Delivers the started intents and runs the main looper for the given time. */
    void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // do-while, so pending intents are delivered and the looper idled at least once even when
        // millis is 0.
        do {
            Intent intent;
            // Drains the queue, so a service started from within another's onStartCommand is
            // delivered in the same pass.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
