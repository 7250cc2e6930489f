/*
 * Registers artist, album and year tags on Robolectric's MediaMetadataRetriever shadow for one
 * file URL, then opens the Radio53013 screen and drives the context menu of row 2 twice. The first
 * use, track info, makes the app read those tags. After the dialog is dismissed, the second use,
 * share, is checked for a text that quotes them. The share is asked for after the dialog so that
 * it sees what the track-info fetch left on the item.
 */
package velvomex.dubstep.music.ru;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.content.Intent;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/** What only Radio53013 does: the tags its track info reads from a file stay on the file's item. */
@RunWith(RobolectricTestRunner.class)
public class Radio53013Test {

    @Test
    public void aFilesTagsStayOnItsItemAndItsShareTextCarriesThem() throws Exception {
        AppHost host = new AppHost();
        String file = "http://localhost:8765/53013/track.mp3";
        // addMetadata matches on the DataSource, so this string must equal the URL the app gives
        // the retriever for row 2; no request headers are set.
        DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
        addMetadata(source, METADATA_KEY_ARTIST, "Stand-in");
        addMetadata(source, METADATA_KEY_ALBUM, "Station album");
        addMetadata(source, METADATA_KEY_YEAR, "2024");
        Activity station = host.open(host.launch(), "Radio53013").get();

        assertTrue(host.contextMenu(station, 2, R.string.audio_context_menu_track_info));
        AppHost.waitFor(() -> AppHost.dialogWith(R.id.title_text) != null);
        AppHost.dialogWith(R.id.title_text).dismiss();
        // The expected text is "Listening to " plus the title, then artist, album and year in
        // parentheses, then the file's URL.
        assertTrue(host.contextMenu(station, 2, R.string.audio_context_menu_share));
        assertEquals("Listening to Dubstep Radio 21 Track (Stand-in, Station album, 2024) " + file,
            shadowOf(station).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
