package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's layouts, inflated in an AppCompat screen, use the first commit's own views. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void stationScreenInflatesScrimRootAndScrollingTitle() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        ViewStub stub = activity.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.radio_controls);
        stub.setInflatedId(View.NO_ID);
        View controls = stub.inflate();

        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof ScrimInsetsRelativeLayout);
        assertTrue(controls instanceof ScrimInsetsLinearLayout);
        assertNotNull(activity.findViewById(R.id.recycler));

        // The scrolling title keeps its marquee running: it always reports focus.
        View title = activity.findViewById(R.id.track_title);
        assertTrue(title instanceof ScrollingTextView);
        assertTrue(title.isFocused());
    }

    @Test
    public void scrimIsDrawnOnlyOnceInsetsArrive() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ScrimInsetsRelativeLayout root = (ScrimInsetsRelativeLayout) LayoutInflater.from(activity)
            .inflate(R.layout.audio_main, null);
        assertTrue(root.willNotDraw());
        // the theme's insetForeground is read as the scrim, so the insets turn drawing on
        root.fitSystemWindows(new Rect(0, 24, 0, 48));
        assertTrue(!root.willNotDraw());
    }
}
