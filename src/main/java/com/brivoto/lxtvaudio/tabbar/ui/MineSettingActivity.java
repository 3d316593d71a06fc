package com.brivoto.lxtvaudio.tabbar.ui;

import android.os.Bundle;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.tabbar.fragments.MineFragment;

/**
 * This screen reuses MineFragment as its content.
 */
public class MineSettingActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_setting);
        setWhiteTextBar();
        showStatusBar();
        // Placed into the main_frg container; the activity itself only sets up the status bar. A
        // recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_frg,new MineFragment()).commit();
        }
    }



}
