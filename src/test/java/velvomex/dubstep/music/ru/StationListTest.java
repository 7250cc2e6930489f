/*
 * Checks that Android's launch intent for the package names the class given as the first entry of
 * R.array.activity_000_classes. It then builds StationList from that intent and checks the
 * action-bar title. Last, it compares the rows of its station list, as a set, with the titles of
 * the stations that StationTest.stations() names.
 */
package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher starts as Android would start it: the parent class the stations name. */
@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    @Test
    public void launcherStartsWithItsTitleAndTheStationsInTheBuild() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the resource array, not written here, so the test
        // follows whatever that array's first entry is.
        assertEquals(app.getResources().getStringArray(R.array.activity_000_classes)[0],
            launch.getComponent().getClassName());

        StationList list = Robolectric.buildActivity(StationList.class, launch).setup().get();
        assertEquals("Dubstep Radio", list.getSupportActionBar().getTitle().toString());
        // the stations declared so far, by their titles: those that StationTest runs
        ListView stations = (ListView) list.findViewById(R.id.station_list);
        // TreeSet drops order and duplicates: the list may show stations in any order, and two
        // rows with one title count once.
        Set<Object> listed = new TreeSet<>();
        for (int i = 0; i < stations.getCount(); i++) {
            listed.add(stations.getItemAtPosition(i));
        }
        Set<Object> built = new TreeSet<>();
        for (Object[] station : StationTest.stations()) {
            // Each title resource is found by name, such as Radio52992_activity_title; if one is
            // missing, getIdentifier returns 0 and getString throws Resources.NotFoundException.
            built.add(app.getString(app.getResources().getIdentifier(station[0] + "_activity_title", "string", app.getPackageName())));
        }
        // Equal sets: each listed title belongs to a station in StationTest, and each such station
        // appears in the list.
        assertEquals(built, listed);
    }
}
