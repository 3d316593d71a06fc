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

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

public class ConfirRedyTest extends AppTest {
    private static View inDialog(String text) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void setLocation(boolean locationOn) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);
    }

    private static ConfirRedyActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConfirRedyActivity activity = Robolectric.setupActivity(ConfirRedyActivity.class);
        // the location notice of the first visit
        inDialog("我知道了").performClick();
        return activity;
    }

    private static String started(ConfirRedyActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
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
        assertEquals(BluetoothActivity.class.getName(), started(activity));

        activity.findViewById(R.id.white_btn).performClick();
        assertEquals(NoBlueActivity.class.getName(), started(activity));

        // location off: a prompt instead
        setLocation(false);
        next.performClick();
        assertNotNull(inDialog("GPS未开启"));
        assertNull(started(activity));
    }
}
