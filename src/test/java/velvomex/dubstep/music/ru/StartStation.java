package velvomex.dubstep.music.ru;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stationstub.StationServer;

/**
 * The start command (README, "Start"): runs the app in Robolectric, its host. It starts the
 * launcher as Android would, opens the station named by -Dstation (Radio52992 unless given) from
 * the launcher's list, starts the station stand-in on a free port for it, presses play and prints
 * what the screen shows, then the track-info dialog of the playing track. Not one of the tests
 * (its name is not *Test): {@code mvn -B -q test -Dtest=StartStation -Dstation=Radio52992}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartStation {

    @Test
    public void start() throws Exception {
        StationServer standIn = new StationServer(0, 32);
        try {
            AppHost host = new AppHost();
            StationList launcher = host.launch();
            ListView list = (ListView) launcher.findViewById(R.id.station_list);
            System.out.println("== " + launcher.getTitle() + " (launcher): " + list.getCount() + " station(s)");
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("   " + list.getItemAtPosition(i));
            }

            Activity station = host.open(launcher, System.getProperty("station", "Radio52992")).get();
            System.out.println("   station stand-in on http://localhost:" + standIn.getPort() + "/");
            AppHost.pointAt(station, standIn.getPort());
            host.click(station, R.id.play);
            AppHost.idle(3500);

            System.out.println("== " + station.getTitle() + " (" + station.getClass().getSimpleName() + ")");
            for (String row : AppHost.rows(station)) {
                System.out.println("   " + row);
            }
            System.out.println("   track: " + AppHost.text(station, R.id.track_title)
                + "   " + AppHost.text(station, R.id.time_current));
            boolean playing = station.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
            System.out.println("   controls: " + (playing ? "pause" : "play") + " shown; the player is "
                + host.service(AudioService.class).getState());

            // the playing track's info, as its context menu opens it
            PlaylistAdapter adapter = (PlaylistAdapter) AppHost.recycler(station).getAdapter();
            int current = host.service(AudioService.class).getPlaylist().getCurrentIndex();
            if (adapter.getItem(current) != null
                && host.contextMenu(station, current, R.string.audio_context_menu_track_info)) {
                AppHost.waitFor(() -> AppHost.dialogWith(R.id.title_text) != null);
                Dialog dialog = AppHost.dialogWith(R.id.title_text);
                System.out.println("== " + station.getString(R.string.track_info_dialog_title));
                for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                    R.id.shoutcast_text, R.id.description_text}) {
                    if (AppHost.text(dialog, id) != null) {
                        System.out.println("   " + AppHost.text(dialog, id).replace("\n", "\n   "));
                    }
                }
            }
        } finally {
            standIn.stop();
        }
    }
}
