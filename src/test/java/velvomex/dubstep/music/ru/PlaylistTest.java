/*
 * Checks the order Playlist's next and previous give under each shuffle and repeat mode, on
 * playlists of generated tracks, and that an AudioItem survives a Parcel round trip.
 */
package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order that shuffle and repeat give to a playlist's next and previous. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int count, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            // Every track gets a distinct localhost URL, its title again as description, and the
            // "file" type.
            files[i] = "http://localhost/" + i;
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        return expander.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void sequentialOrderWithRepeatOffOneTrackAndAllTracks() {
        Playlist playlist = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        for (int expected = 0; expected < 3; expected++) {
            // A fresh playlist's first automatic next lands on 0, so the current index starts
            // before the first item.
            assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
            assertEquals(expected, playlist.getCurrentIndex());
        }
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        // At the end with repeat OFF, next returns false and the index stays on the last item.
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK plays an ended track again; the user's next moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        // A manual next ignores ONE_TRACK and moves from 1 to 2.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS goes round both ways; OFF stops at the start.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // From 0, previous wraps to the last index 2 under ALL_TRACKS.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
    }

    @Test
    public void shufflePlaysEachTrackOncePerRoundAndAllTracksStartsANewRound() {
        Playlist playlist = playlist(8, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(5);
        Set<Integer> played = new HashSet<Integer>();
        played.add(5);
        int last = 5;
        while (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            // Every automatic next must give a track not yet played this round.
            assertTrue(played.add(playlist.getCurrentIndex()));
            if (played.size() == 4) {
                // previous walks back through the same order
                assertTrue(playlist.previous());
                assertEquals(last, playlist.getCurrentIndex());
                // After stepping back, a manual next returns to the track just left, so the round
                // goes on unchanged.
                assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
            last = playlist.getCurrentIndex();
        }
        // The loop ends once next returns false, after all 8 tracks have played once.
        assertEquals(8, played.size());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Set<Integer> round = new HashSet<Integer>();
        for (int i = 0; i < 8; i++) {
            assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
            if (i == 0) {
                // A new round must not start with the track that ended the last one.
                assertNotEquals(last, playlist.getCurrentIndex());
            }
            round.add(playlist.getCurrentIndex());
        }
        assertEquals(8, round.size());
    }

    @Test
    public void itemParcelsForTheStationsInstanceState() {
        AudioItem item = playlist(1, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF).getItem(0);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // The copy is compared with isSameAs, and the artist set before parceling must survive.
        assertTrue(copy.isSameAs(item));
        assertEquals("Artist", copy.artist);
    }
}
