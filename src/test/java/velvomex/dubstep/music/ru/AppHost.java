package velvomex.dubstep.music.ru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the app under Robolectric, its host, for the tests and the start
 * command: it starts the launcher as Android would, opens a station from the launcher's list and
 * hands each service intent that the app starts (Robolectric only records them) to its service.
 * A bound service is the real one (robolectric.bindRealServices); the host binds it too, as a
 * started service keeps running when its screen lets go. Robolectric's MediaPlayer, on the main
 * looper's clock, stands in for the device's player: every track plays for a minute.
 */
final class AppHost {
    static final long WAIT_MS = 20000;
    static final int TRACK_MS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    AppHost() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // a new process: the support library keeps its LocalBroadcastManager, with the receivers
        // of the screens before, in a static that Robolectric does not reset
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The launcher, started from the app's launch intent. */
    StationList launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(StationList.class, launch).setup().get();
    }

    /** Taps the station ("RadioNNNNN") in the launcher's list and starts the screen it opens. */
    @SuppressWarnings("unchecked")
    <A extends Activity> ActivityController<A> open(StationList launcher, String station) throws Exception {
        String title = app.getString(resource(station + "_activity_title", "string"));
        ListView list = (ListView) launcher.findViewById(R.id.station_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (intent == null) {
            throw new IllegalArgumentException(station + " is not in the launcher's list");
        }
        for (String uri : app.getResources().getStringArray(resource(station + "_track_files", "array"))) {
            addMedia(uri);
        }
        ActivityController<A> screen = Robolectric.buildActivity(
            (Class<A>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        settle();
        return screen;
    }

    private int resource(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    static void addMedia(String uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 100));
    }

    /** Runs the main looper and hands each service intent the app started to its service, until none is left. */
    void settle() throws Exception {
        for (Intent intent = next(); intent != null; intent = next()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // it handles the intent on its worker thread, then stops itself
                ServiceController<? extends Service> service = Robolectric.buildService(
                    type.asSubclass(Service.class), intent).create().startCommand(0, 1);
                waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
                service.destroy();
            } else {
                service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    private Intent next() {
        idle(0);
        return shadowOf(app).getNextStartedService();
    }

    /** The running instance of a service that hands out a ServiceBinder; the host binds it on first use. */
    <S extends Service> S service(final Class<S> type) {
        if (!running.containsKey(type)) {
            app.bindService(new Intent(app, type), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    running.put(type, (Service) ((ServiceBinder<?>) binder).reference.get());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    running.remove(type);
                }
            }, Context.BIND_AUTO_CREATE);
            idle(0);
        }
        return type.cast(running.get(type));
    }

    /** Lets the main looper's clock run on: the player plays, the screen updates. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the work of a background thread shows; fails after WAIT_MS. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            idle(0);
        }
    }

    /** Turns the device: the screen is made again, as Android does on a configuration change. */
    void rotate(ActivityController<? extends Activity> screen) throws Exception {
        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
            ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned).visible();
        settle();
    }

    void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    void menu(Activity screen, int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** Long-presses the row and picks the entry with this title from its context menu; false when it has none. */
    boolean contextMenu(Activity screen, int row, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler(screen).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
                settle();
                return true;
            }
        }
        return false;
    }

    /** Points the screen's tracks at the station stand-in on this port, as the arrays do with its port. */
    static void pointAt(Activity screen, int port) throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler(screen).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            URI uri = URI.create(item.uri);
            item.uri = new URI(uri.getScheme(), null, uri.getHost(), port, uri.getPath(), null, null).toString();
            addMedia(item.uri);
        }
    }

    static RecyclerView recycler(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The rows the list shows, the current track marked with "> ". */
    static List<String> rows(Activity screen) {
        idle(20);
        RecyclerView list = recycler(screen);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(android.R.id.text1);
            boolean current = title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
            rows.add((current ? "> " : "") + title.getText());
        }
        return rows;
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        View text = view.findViewById(id);
        return text != null && text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : null;
    }

    /** The dialog on top, once it is showing this view. */
    static Dialog dialogWith(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? dialog : null;
    }
}
