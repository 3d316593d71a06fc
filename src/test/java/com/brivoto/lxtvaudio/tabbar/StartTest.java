package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
    @Test
    public void launcherShowsHomeTabWithBackendContent() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brivoto.lxtvaudio");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ListView list = activity.findViewById(R.id.main_list);
        waitFor(() -> list.getAdapter().getCount() > 1);
        // the banner header plus one row per non-carousel section
        assertEquals(3, list.getAdapter().getCount());
    }
}
