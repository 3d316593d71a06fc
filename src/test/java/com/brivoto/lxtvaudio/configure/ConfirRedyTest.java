/*
 * Robolectric tests for the ready-check screen of speaker setup. With Bluetooth and location
 * switched on through shadows and fine-location permission granted, ticking the read box enables
 * the next button, which starts the Bluetooth scan. The white button starts NoBlueActivity, and
 * with location off the next button shows a prompt and starts nothing.
 */
package com.brivoto.lxtvaudio.configure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.location.LocationManager;
import android.view.View;

import com.brivoto.lxtvaudio.*;
import com.brivoto.lxtvaudio.configure.ui.*;

import org.junit.Test;
import org.robolectric.*;

public class ConfirRedyTest extends AppTest {
    /**
     * Sets the GPS and network providers together, so turning location off leaves neither provider
     * on.
     */
    private static void setLocation(boolean locationOn) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);
    }

    private static ConfirRedyActivity start() {
        // Granted before setup, because setupActivity runs the activity from onCreate through
        // onResume in one call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConfirRedyActivity activity = Robolectric.setupActivity(ConfirRedyActivity.class);
        // the location notice of the first visit
        inDialog("我知道了").performClick();
        return activity;
    }

    @Test
    public void readTickEnablesNextWhichOpensTheScan() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setLocation(true);
        ConfirRedyActivity activity = start();
        View next = activity.findViewById(R.id.next_btn);
        assertFalse(next.isEnabled());
        activity.findViewById(R.id.read_btn).performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        opened(activity, BluetoothActivity.class);

        activity.findViewById(R.id.white_btn).performClick();
        opened(activity, NoBlueActivity.class);

        // location off: a prompt instead
        setLocation(false);
        next.performClick();
        assertNotNull(inDialog("GPS未开启"));
        // With location off the click only prompts, so no activity follows the ones already
        // checked.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
