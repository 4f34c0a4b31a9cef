package rs.tp.msharpchat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;
import com.tp.msharp.client.MSharpClientTest;
import com.tp.msharp.client.impl.MSharpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.msharpchat.util.GroupManager;
import rs.tp.msharpchat.util.PhoneBookManager;

/**
 * The app's host under Robolectric: launches the manifest's launcher activity the way Android does, starts each
 * activity that the running one starts, runs the services the app starts (and, in each new process, the push service
 * that Google Play services create), and saves a picture of every screen it reaches under target/screens/.
 * ServerInfo's addresses point at this machine through -Dmsharp.server.host (set by the pom).
 * Start: bash stubs/servers.sh start && mvn -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private static final Map<String, Service> services = new HashMap<>();
    private static final List<ActivityManager.RunningServiceInfo> runningServices = new ArrayList<>();
    private static Application servicesOf;
    private static int startId;
    /** Static fields a new process starts with null (a cached list such as the country codes), as first seen. */
    private static final Map<Field, Boolean> startsNull = new HashMap<>();

    /** Creates each service the app started (once, as Android does) and hands it the start intent. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application application = RuntimeEnvironment.getApplication();
        if (servicesOf != application) { services.clear(); runningServices.clear(); servicesOf = application; }
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            if (intent.getComponent() == null) continue;
            Service service = services.get(intent.getComponent().getClassName());
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create().get();
                    services.put(intent.getComponent().getClassName(), service);
                    // Running services are listed by the ActivityManager, as Android does
                    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
                    running.service = intent.getComponent();
                    running.pid = 1; // a live process
                    runningServices.add(running);
                    shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(runningServices);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * A new app process: Robolectric gives each test a new application, but the app's static state (session, shared
     * client, database singleton) would live on from the test before, so it is put back as a new process has it.
     */
    public static void reset() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[] {SessionData.class, MSharpClientFactory.class, DatabaseManager.class, PhoneBookManager.class, GroupManager.class, LocalBroadcastManager.class, BitmapHelper.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof IMSharpClient) { silence(value); ((IMSharpClient) value).disconnect(); }
                startsNull.putIfAbsent(field, value == null);
                if (value instanceof Collection && !startsNull.get(field)) ((Collection<?>) value).clear();
                else if (!field.getType().isPrimitive()) field.set(null, null);
                else if (field.getType() == boolean.class) field.setBoolean(null, false);
                else if (field.getType() == int.class) field.setInt(null, 0);
            }
        }
        // nor the image helper's pictures in memory
        Field memoryCache = BitmapHelper.class.getDeclaredField("memoryCache");
        memoryCache.setAccessible(true);
        ((LruCache<?, ?>) memoryCache.get(null)).evictAll();
        // The device's external storage is the same place in every process (the app keeps its path in a constant).
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(BitmapHelper.DEFAULT_STORAGE_DIRECTORY).getParent());
        // Google Play services create the manifest's push service (MESSAGING_EVENT) for the app's process.
        Application application = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application.getPackageName());
        for (ResolveInfo service : application.getPackageManager().queryIntentServices(push, 0)) {
            application.startService(new Intent(push).setClassName(service.serviceInfo.packageName, service.serviceInfo.name));
        }
        runStartedServices();
    }

    /** The client of the process before calls none of that process's screens and services any more. */
    private static void silence(Object client) throws IllegalAccessException {
        for (Field part : client.getClass().getDeclaredFields()) {
            part.setAccessible(true);
            Object manager = part.get(client);
            if (manager == null || !manager.getClass().getName().startsWith("com.tp.msharp")) continue;
            for (Field field : manager.getClass().getDeclaredFields()) {
                if (!field.getName().toLowerCase().contains("listener")) continue;
                field.setAccessible(true);
                Object listeners = field.get(manager);
                if (listeners instanceof Collection) ((Collection<?>) listeners).clear();
                else if (listeners instanceof Map) ((Map<?, ?>) listeners).clear();
            }
        }
    }

    /** Registers a new account on the local server and stores it as the app's active user, as a past login does. */
    public static String storeRegisteredUser(String password) throws Exception {
        String userName = MSharpClientTest.newUserName();
        IMSharpClient client = new MSharpClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE);
        if (MSharpClientTest.connect(client, userName, password, true) != null) throw new IllegalStateException("not registered");
        client.disconnect();
        DatabaseManager database = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        database.setUserActive(database.insertNewUser(null, userName, password, "+381", null));
        return userName;
    }

    /** The running instance of a service the app started, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName());
    }

    /** Runs the main looper (and what background threads post to it) and the started services for the given time. */
    public static void runFor(Duration duration) {
        long end = System.currentTimeMillis() + duration.toMillis();
        do {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the launcher activity and follows the started activities; returns the screens reached, in order. */
    public static List<Activity> launch(int maxScreens) throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        // The user answers the first-run permission question with yes.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // Android creates the manifest's content providers (Picasso's too) when the process starts; Robolectric on first use.
        for (ProviderInfo provider : shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).providers) ShadowContentResolver.getProvider(Uri.parse("content://" + provider.authority));
        Intent next = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        List<Activity> screens = new ArrayList<>();
        for (int screen = 1; next != null && screen <= maxScreens; screen++) {
            Activity current = start(next);
            screens.add(current);
            runFor(Duration.ofSeconds(3));
            save(current, screen);
            next = shadowOf(current).getNextStartedActivity();
            if (next == null) next = shadowOf(application).getNextStartedActivity();
            if (next != null && next.getComponent() == null) next = null;
        }
        return screens;
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void save(Activity activity, int screen) throws IOException {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        reset();
        launch(10);
    }
}
