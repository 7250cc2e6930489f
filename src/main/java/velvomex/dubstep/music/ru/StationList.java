/*
 * Builds the launcher's list from the activities that the package declares. onCreate asks
 * PackageManager for them, skips this class, and fills two lists in step: class names in a field
 * and labels for an ArrayAdapter. A tap uses the row position to pick the class name and starts
 * that activity by explicit name. The other overrides give the base activity fixed answers: no
 * parent, toolbar on, no custom window colour.
 */
package velvomex.dubstep.music.ru;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher, and the parent that the stations' Up goes to (R.array.activity_000_classes). It
 * lists the app's other activities, the stations declared in the manifest, by their labels and
 * opens the one tapped.
 */
public class StationList extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Class names kept in the same order as the adapter's titles, so a row position indexes its
     * class; filled once, in onCreate.
     */
    private final List<String> stationClasses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        PackageManager packageManager = getPackageManager();
        ActivityInfo[] activities;
        try {
            activities = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package, so a failure here is treated as an
            // impossible state rather than handled.
            throw new IllegalStateException(e);
        }
        List<String> titles = new ArrayList<>();
        for (ActivityInfo activity : activities) {
            // Leaves only the launcher out; every other declared activity gets a row, titled by
            // its label.
            if (!activity.name.equals(getClass().getName())) {
                stationClasses.add(activity.name);
                titles.add(activity.loadLabel(packageManager).toString());
            }
        }
        ListView list = (ListView) findViewById(R.id.station_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Works because both lists were filled in the same loop: position N in the list is entry N
        // here.
        startActivity(new Intent().setClassName(this, stationClasses.get(position)));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.station_list);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "List";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** The list is the top screen: it has no parent. */
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Empty, matching isParentReachable: there is no Up target.
        return new String[0];
    }
}
