/*
 * Builds its page in code under the shared title bar: a single-line text field and a save button.
 * Saving trims the text first. An empty result shows a toast and keeps the screen open, while a
 * non-empty one is returned and the screen closes. Leaving by the back arrow or the back key sets
 * no result, so the caller receives RESULT_CANCELED.
 */
package com.brivoto.lxtvaudio.loginandregister.userinfo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.configure.utils.DensityUtil;

/**
 * Nickname editor, started by UserActivity for a result. Saving returns the entered name as extra
 * "name" with RESULT_OK; UserActivity shows it and sends it with its own save.
 */
public class NickNameActivity extends BaseActivity {
    /**
     * Kept as a field because the save listener reads it after onCreate has returned.
     */
    private EditText nameEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = titledPage("修改昵称");

        int pad = DensityUtil.dp2px(this, 16);
        nameEt = new EditText(this);
        nameEt.setHint("请输入昵称");
        nameEt.setSingleLine(true);
        nameEt.setTextSize(16);
        nameEt.setBackgroundColor(Color.WHITE);
        nameEt.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        etParams.topMargin = DensityUtil.dp2px(this, 10);
        root.addView(nameEt, etParams);

        Button saveBtn = new Button(this);
        saveBtn.setText("保存");
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(pad, DensityUtil.dp2px(this, 30), pad, 0);
        root.addView(saveBtn, btnParams);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means input of only spaces counts as empty: "  " becomes "" and
                // is rejected, while " ab " is returned as "ab".
                String name = nameEt.getText().toString().trim();
                if (name.length() == 0) {
                    Toast.makeText(getApplicationContext(), "昵称不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("name", name);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        setContentView(root);
        setDarkTextBar();
    }
}
