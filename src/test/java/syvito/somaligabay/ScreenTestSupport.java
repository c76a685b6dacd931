package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Runs one screen under Robolectric the way the device would: it opens the screen from the
 * launcher, binds the screen to a real AudioService, and hands every started-service intent to
 * the service it names (AudioService, the screen's playlist manager, AudioCacheService and its
 * helpers, FileDownloader, SetRingtoneService). Every media file plays for TRACK_MILLIS.
 */
final class ScreenTestSupport<T extends Activity> {

    static final int TRACK_MILLIS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Class<T> screenClass;
    private final Class<? extends Service> managerClass;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<ServiceConnection> cacheConnections;
    private int startId;

    ScreenTestSupport(Class<T> screenClass, Class<? extends Service> managerClass) {
        this.screenClass = screenClass;
        this.managerClass = managerClass;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTask work runs inside execute(); its result still reaches the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = service(AudioService.class);
        // AudioService binds the cache service without creating it: the binding connects once the
        // cache service is started.
        cacheConnections = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        Intent start = new Intent("syvito.somaligabay.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(start));
    }

    /** Starts the launcher, taps the screen's entry and builds the activity that the tap starts. */
    ActivityController<T> open() {
        return open(new Intent());
    }

    /** As open(), with these extras added to the intent that the tap starts. */
    ActivityController<T> open(Intent extras) {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = launcher.findViewById(android.R.id.list);
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(screenClass.getName());
        row(list, entry).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(screenClass, started.putExtras(extras)).setup();
        run();
        return screen;
    }

    /** Runs the main looper and delivers started-service intents until nothing is left to do. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!isBinding(intent)) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Robolectric lists bindService intents with the started ones. The app binds AudioService with
     * START and the cache service with no action, and starts no service with those.
     */
    private static boolean isBinding(Intent intent) {
        String service = intent.getComponent().getClassName();
        return service.equals(AudioService.class.getName())
                ? "syvito.somaligabay.audio.action.START".equals(intent.getAction())
                : service.equals(AudioCacheService.class.getName()) && intent.getAction() == null;
    }

    /** Lets the given time pass on the main looper (and the media players), then runs. */
    void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** The screen lists the titles of its array; tapping the row at a position plays that track. */
    void assertListsTitlesAndPlays(Activity screen, int titlesResId, int position) {
        String[] titles = screen.getResources().getStringArray(titlesResId);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(screen, i), R.id.audio_list_row_title));
        }
        row(screen, position).performClick();
        run();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals(titles[position], text(screen, R.id.track_title));
    }

    /** Serves a text at the path on 127.0.0.1:8765, where the screens' data points. */
    static HttpServer serve(String path, String body) throws IOException {
        return serve(path, () -> body);
    }

    /** Serves the text the supplier gives at each request; a test may change it in between. */
    static HttpServer serve(String path, Supplier<String> body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** The screen's list row at a position, laid out. */
    static View row(Activity screen, int position) {
        return row((RecyclerView) screen.findViewById(R.id.recycler), position);
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The context menu the framework builds for a long press on the view. */
    static Menu contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    /** The item of a menu group: the screens put the action in the group id. */
    static MenuItem menuItem(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item in group " + group);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type != AudioService.class && type != managerClass
                    && !type.getName().startsWith("syvito.somaligabay.AudioCache")
                    && type != FileDownloader.class && type != SetRingtoneService.class) {
                throw new AssertionError("intent for an unknown service: " + intent);
            }
            Service service = service(type.asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // The intent went to the service's worker thread: wait until it is handled.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of an app service, created on first use. */
    <S extends Service> S service(Class<S> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            if (type == AudioCacheService.class) {
                ComponentName name = new ComponentName(app, AudioCacheService.class);
                IBinder binder = service.onBind(new Intent(app, AudioCacheService.class));
                shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
                for (ServiceConnection connection : cacheConnections) {
                    connection.onServiceConnected(name, binder);
                }
            }
        }
        return type.cast(service);
    }
}
