package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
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
        assertEquals(app.getResources().getStringArray(R.array.activity_000_classes)[0],
            launch.getComponent().getClassName());

        StationList list = Robolectric.buildActivity(StationList.class, launch).setup().get();
        assertEquals("Dubstep Radio", list.getSupportActionBar().getTitle().toString());
        // the stations declared so far (the manifest's activities but the launcher), by their titles
        ListView stations = (ListView) list.findViewById(R.id.station_list);
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(),
            PackageManager.GET_ACTIVITIES).activities.length - 1, stations.getCount());
        assertEquals("Dubstep Radio 1", stations.getItemAtPosition(0));
    }
}
