package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * A track-info branch that Radio52993 … Radio52996 each take in their own code (StationTest runs
 * their jobs): an asset file that cannot be opened. Radio52996 takes it through its helper
 * Radio52996$17, Radio52993 answers with a toast.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio52993To52996Test {

    /** The station, and whether it answers an unreadable asset with a toast (else with the dialog). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {
            {"Radio52993", true}, {"Radio52994", false}, {"Radio52995", false}, {"Radio52996", false},
        });
    }

    private final String name;
    private final boolean assetToast;
    private final AppHost host;
    private ActivityController<Activity> screen;

    public Radio52993To52996Test(String name, boolean assetToast) throws Exception {
        this.name = name;
        this.assetToast = assetToast;
        host = new AppHost();
    }

    /** The screen goes, so that nothing of it runs on into the next test. */
    @After
    public void close() {
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void assetThatCannotBeOpenedShowsNoTags() throws Exception {
        // the saved playlist that the manager loads: one file in the station's asset folder, which the app lacks
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(getClass().getPackage().getName() + "." + name, name)
            .addTracks(new String[] {"missing.mp3"}, new String[] {"Missing"}, new String[] {"Not in the assets"},
                new String[] {"file"}).build()).save(host.app, name + "_playlist.json");
        screen = host.open(host.launch(), name);
        Activity station = screen.get();
        assertEquals(Arrays.asList("Missing"), AppHost.rows(station));
        assertTrue(host.contextMenu(station, 0, R.string.audio_context_menu_track_info));
        AppHost.idle(10);
        if (assetToast) {
            assertEquals(station.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
            assertNull(AppHost.dialogWith(R.id.title_text));
        } else {
            Dialog dialog = AppHost.dialogWith(R.id.title_text);
            assertEquals("Missing", AppHost.text(dialog, R.id.title_text));
            assertEquals("Not in the assets", AppHost.text(dialog, R.id.description_text));
            assertNull(AppHost.text(dialog, R.id.artist_text));
        }
    }
}
