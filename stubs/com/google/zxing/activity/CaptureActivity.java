// Stand-in for the QR code scanner screen: there is no camera here, so the person types what the
// code says, and OK returns it as extra "qr_scan_result" with RESULT_OK. Back cancels.
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    private EditText contentET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("扫一扫");
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView hintTV = new TextView(this);
        hintTV.setText("请输入二维码上的内容");
        layout.addView(hintTV);

        contentET = new EditText(this);
        contentET.setSingleLine(true);
        layout.addView(contentET);

        Button okBtn = new Button(this);
        okBtn.setText("确定");
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("qr_scan_result", contentET.getText().toString().trim());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        layout.addView(okBtn);

        setContentView(layout);
    }
}
