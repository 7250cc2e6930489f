/*
 * Parameterized Robolectric test with one run per station row. Each run registers tags for the
 * station's row-2 file with the shadow metadata retriever, then launches the app through AppHost
 * and opens the named station. It then picks the track-info item from row 2's context menu and
 * reads the dialog that appears. close ends the screen after every run, including runs that fail
 * part way.
 */
package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info branch in which Radio52997, Radio52998, Radio52999 and Radio53000 differ; their
 * jobs are StationTest's. Row 0 of each playlist is a live stream, row 2 an audio file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Stations52997To53000Test {

    /**
     * The {0} pattern names each run after its station, so a failing run shows which station it
     * was.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // Each row pairs a station name with whether its file dialog is expected to show the
        // registered title tag instead of the playlist's title.
        return Arrays.asList(new Object[][] {
            {"Radio52997", false}, {"Radio52998", true}, {"Radio52999", false}, {"Radio53000", true},
        });
    }

    private final String name;
    private final boolean takesTaggedTitle;
    private final AppHost host;
    private ActivityController<Activity> screen;
    private Activity station;

    public Stations52997To53000Test(String name, boolean takesTaggedTitle) throws Exception {
        this.name = name;
        this.takesTaggedTitle = takesTaggedTitle;
        host = new AppHost();
    }

    /**
     * Sets both screen and station; trackInfo reads station, so this has to run first.
     */
    private void open() throws Exception {
        screen = host.open(host.launch(), name);
        station = screen.get();
    }

    /** The screen ends as Android ends it: its receivers hear no later test. */
    @After
    public void close() {
        // Null when a run fails before open, leaving nothing to end.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    private Dialog trackInfo(int row) throws Exception {
        // Fails the run at once if the row's track-info menu item cannot be chosen.
        assertTrue(host.contextMenu(station, row, R.string.audio_context_menu_track_info));
        // The dialog is not there right after the menu choice, so this polls until one with a
        // title_text view exists and then looks it up again.
        AppHost.waitFor(() -> AppHost.dialogWith(R.id.title_text) != null);
        return AppHost.dialogWith(R.id.title_text);
    }

    /** 52998 and 53000 title a file's dialog with the title tag; 52997 and 52999 with the playlist's. */
    @Test
    public void fileDialogTakesTheTitleTagWhereTheStationReadsIt() throws Exception {
        // Index 2 of the station's <name>_track_files array is the file on row 2; for Radio52998
        // that is Radio52998_track_files[2].
        String file = host.app.getResources().getStringArray(
            host.app.getResources().getIdentifier(name + "_track_files", "array", host.app.getPackageName()))[2];
        // The tags are filed under this path with an empty header map, and the station's read has
        // to use an equal source to receive them.
        DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
        open();

        Dialog dialog = trackInfo(2);
        String listed = ((PlaylistAdapter) AppHost.recycler(station).getAdapter()).getItem(2).title;
        // For Radio52998 and Radio53000 this expects "Tagged title"; for Radio52997 and Radio52999
        // it expects the adapter's own row-2 title.
        assertEquals(takesTaggedTitle ? "Tagged title" : listed, AppHost.text(dialog, R.id.title_text));
        assertEquals("Stand-in", AppHost.text(dialog, R.id.artist_text));
    }
}
