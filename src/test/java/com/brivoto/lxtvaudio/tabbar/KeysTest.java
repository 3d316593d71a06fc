/*
 * Robolectric test that every button of KeysControllActivity sends its key code for the stored
 * speaker. The buttons and the expected codes are two parallel arrays of 30 entries each. The test
 * clicks each button in turn and waits for the backend's list for that speaker to grow by one
 * before the next click. This keeps the recorded order equal to the click order for the final
 * comparison.
 */
package com.brivoto.lxtvaudio.tabbar;

import static com.brivoto.lxtvaudio.R.id.*;
import static org.junit.Assert.assertEquals;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.tabbar.ui.KeysControllActivity;

import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;

public class KeysTest extends AppTest {
    @Test
    public void everyKeySendsItsCodeForTheSpeaker() throws Exception {
        String sn = speaker(null);

        KeysControllActivity activity = Robolectric.setupActivity(KeysControllActivity.class);
        // shows the number pad
        activity.findViewById(yk_sz).performClick();
        // Entries are paired by position with the codes below; moving or adding an entry in one
        // array without the other shifts every later pairing.
        int[] keys = {shang, xia, zuo, you, ok, caidan, fenxiang, zhuye, jingyin, shezhi, xihuan, huikan, zhibo, dianbo,
                vod_jia, vod_jian, pd_jia, pd_jian, key_1, key_2, key_3, key_4, key_5, key_6, key_7, key_8, key_9, key_0,
                key_10, key_01};
        String[] codes = ("UP DOWN LEFT RIGHT OK MENU BACK PORTAL SILENT OPTION FAVORITE TVOD BTV VOD VOLUMEUP VOLUMEDOWN"
                + " CHANNELUP CHANNELDOWN ONE TWO THREE FOUR FIVE SIX SEVEN EIGHT NINE ZERO STAR POUND").split(" ");
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            activity.findViewById(keys[i]).performClick();
            // Each expected code is its name plus "_KEY"; for example, index 0, shang, expects
            // UP_KEY.
            sent.add(codes[i] + "_KEY");
            // Waiting for this click's code before the next click keeps two requests from arriving
            // out of order.
            waitFor(() -> backend.keyCodes(sn).size() == sent.size());
        }
        assertEquals(sent, backend.keyCodes(sn));
    }
}
