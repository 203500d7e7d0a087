package rene.descartes.quotes.dubapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part for the app's services under Robolectric: one instance of each service of
 * the manifest, whose binder answers bindService and which gets every startService intent.
 */
final class ServiceHost {

    private final Application app;
    private final Map<String, Service> running = new HashMap<>();
    private int startId;

    ServiceHost(Application app) throws Exception {
        this.app = app;
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo service : info.services) {
            Service instance = service(service.name);
            ComponentName name = new ComponentName(app, service.name);
            shadowOf(app).setComponentNameAndServiceForBindService(name, instance.onBind(new Intent().setComponent(name)));
        }
    }

    @SuppressWarnings("unchecked")
    Service service(String className) throws ClassNotFoundException {
        Service service = running.get(className);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            running.put(className, service);
        }
        return service;
    }

    /** Gives the intents and binds of the declared service to this instance (e.g. a test's subclass) instead. */
    void replace(Class<? extends Service> declared, Service instance) {
        running.put(declared.getName(), instance);
        ComponentName name = new ComponentName(app, declared);
        shadowOf(app).setComponentNameAndServiceForBindService(name, instance.onBind(new Intent().setComponent(name)));
    }

    /** Delivers the started intents and runs the main looper for the given time. */
    void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
