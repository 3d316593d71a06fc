/*
 * Shows a help page titled with a question about the indicator light not flashing blue; its back
 * button closes the page.
 */
package com.brivoto.lxtvaudio.configure.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;

public class NoBlueActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_no_blue);
    setDarkTextBar();
    TextView title = findViewById(R.id.text_title);
    title.setText("指示灯不是蓝色闪烁？");
    // Closing returns to whichever screen started this one.
    findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

}
