package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import java.util.HashMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

/** The branch only Radio53004 has, beyond the station jobs of StationTest: a file's title tag names its track. */
@RunWith(RobolectricTestRunner.class)
public class Radio53004Test {
    private final AppHost host;
    private ActivityController<Activity> screen;

    public Radio53004Test() throws Exception {
        host = new AppHost();
    }

    /** The screen leaves: its receivers go from LocalBroadcastManager, which the next test class keeps. */
    @After
    public void leave() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void fileTitleTagNamesTheTrack() throws Exception {
        String file = host.app.getResources().getStringArray(R.array.Radio53004_track_files)[2];
        addMetadata(DataSource.toDataSource(file, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        screen = host.open(host.launch(), "Radio53004");
        Activity station = screen.get();
        host.contextMenu(station, 2, R.string.audio_context_menu_track_info);
        AppHost.waitFor(() -> AppHost.dialogWith(R.id.title_text) != null);
        assertEquals("Tagged title", AppHost.text(AppHost.dialogWith(R.id.title_text), R.id.title_text));
    }
}
