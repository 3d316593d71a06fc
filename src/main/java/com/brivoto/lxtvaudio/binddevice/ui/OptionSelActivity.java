/*
 * Lets the user pick one of three provider tabs and one of two box versions, then opens
 * `DetailOptionActivity` with the matching setup picture and a short type code. Two fields hold
 * the selection: `option` (1–3) and `ver` (20 or 30). Tab clicks change `option` and restyle the
 * tabs, logo and version images. Version image clicks set `ver` and navigate straight away.
 * `handler` shows message text either as a toast or, for a signed-in-elsewhere notice, as an alert
 * leading to login.
 */
package com.brivoto.lxtvaudio.binddevice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.customview.AlertDialog;
import com.brivoto.lxtvaudio.loginandregister.ui.LoginActivity;

public class OptionSelActivity extends BaseActivity implements View.OnClickListener {
    private TextView dxTV,ydTV,ltTV;
    private View line1,line2,line3;
    /**
     * `option` is the selected tab index, 1 to 3, and `ver` is the version, 20 or 30. The only
     * values assigned anywhere here are these.
     */
    private int option,ver;
    private ImageView logo,img1,img2;
    private AlertDialog myDialog;
    /**
     * `msg.obj` must be non-null text. A signed-in-elsewhere notice becomes a blocking alert that
     * leads to login; any other text is shown as a short toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String content = msg.obj.toString();
            if (content.contains("其他设备登录")) {
                showAlert("该账号已在其他设备登录，请重新登录！");
            } else {
                Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option_sel);
        setWhiteTextBar();
        showStatusBar();

        myDialog = new AlertDialog(this).builder();


        initView();
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initView() {
        dxTV = (TextView) findViewById(R.id.dx_tv);
        ydTV = (TextView) findViewById(R.id.yd_tv);
        ltTV = (TextView) findViewById(R.id.lt_tv);

        line1  = (View) findViewById(R.id.tab_line1);
        line2  = (View) findViewById(R.id.tab_line2);
        line3  = (View) findViewById(R.id.tab_line3);

        logo = (ImageView) findViewById(R.id.logo);

        img1 = (ImageView) findViewById(R.id.img_1);
        img2 = (ImageView) findViewById(R.id.img_2);

        img2.setOnClickListener(this);
        img1.setOnClickListener(this);

        // Defaults match the first tab. That is why only `line1` is left visible, and why tapping
        // a version image before choosing a tab uses tab 1.
        option = 1;
        ver = 20;

        line2.setVisibility(View.INVISIBLE);
        line3.setVisibility(View.INVISIBLE);

        dxTV.setOnClickListener(this);
        ydTV.setOnClickListener(this);
        ltTV.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each tab click sets `option`, makes its own label fully opaque and the other two
            // 0.7, shows only its own underline, and swaps the logo and both version images. The
            // two images then stand for versions 20 and 30 of that tab.
            case R.id.dx_tv: {
                option = 1;
                dxTV.setAlpha(1.0f);
                ydTV.setAlpha(0.7f);
                ltTV.setAlpha(0.7f);
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.INVISIBLE);
                line3.setVisibility(View.INVISIBLE);

                logo.setImageResource(R.drawable.dianxinlogo);

                img1.setImageResource(R.drawable.dianxin20);
                img2.setImageResource(R.drawable.dianxin30);

            } break;
            case R.id.yd_tv:{
                option = 2;
                ydTV.setAlpha(1.0f);
                dxTV.setAlpha(0.7f);
                ltTV.setAlpha(0.7f);

                line2.setVisibility(View.VISIBLE);
                line1.setVisibility(View.INVISIBLE);
                line3.setVisibility(View.INVISIBLE);

                logo.setImageResource(R.drawable.yidonglogo);

                img1.setImageResource(R.drawable.yidong20);
                img2.setImageResource(R.drawable.yidong30);

            } break;
            case R.id.lt_tv:{
                option = 3;
                ltTV.setAlpha(1.0f);
                dxTV.setAlpha(0.7f);
                ydTV.setAlpha(0.7f);

                line3.setVisibility(View.VISIBLE);
                line2.setVisibility(View.INVISIBLE);
                line1.setVisibility(View.INVISIBLE);

                logo.setImageResource(R.drawable.liantonglogo);

                img1.setImageResource(R.drawable.liantong20);
                img2.setImageResource(R.drawable.liantong30);

            } break;

            // The left image always means version 20 and the right image version 30. Each click
            // sets `ver` and leaves the current `option` unchanged.
            case R.id.img_1:{
                ver = 20;
                goToDetail();
            } break;
            case R.id.img_2:{
                ver = 30;
                goToDetail();

            } break;
            default:break;
        }
    }

    /**
     * Maps the (`ver`, `option`) pair to a picture and a type code. For example, `ver` 30 with
     * `option` 2 gives the second tab's version-30 picture and "YH". Since `option` is only ever
     * 1–3 and `ver` only 20 or 30, exactly one branch matches, so `pic` never stays 0.
     */
    private void goToDetail() {

        int pic = 0;
        String type = "";
        if (ver==20&&option==1) {
            pic = R.drawable.dianxin20neirong;
            type = "DX";
        } else if (ver==30&&option==1) {
            pic = R.drawable.dianxin30neirong;
            type = "DX";
        } else if (ver==20&&option==2) {
            pic = R.drawable.yidong20neirong;
            type = "YH";
        } else if (ver==30&&option==2) {
            pic = R.drawable.yidong30neirong;
            type = "YH";
        } else if (ver==20&&option==3) {
            pic = R.drawable.liantong20neirong;
            type = "LT";
        } else if (ver==30&&option==3) {
            pic = R.drawable.liantong30neirong;
            type = "LT";
        }
        Intent intent = new Intent(this, DetailOptionActivity.class);
        intent.putExtra("pic",pic);
        intent.putExtra("type",type);

        startActivity(intent);

    }

    /**
     * Reuses the single `myDialog` built in `onCreate`. Cancelable is false, and its only button
     * opens `LoginActivity`.
     */
    private void showAlert(String msg) {
        myDialog.setCancelable(false).setGone().setMsg(msg)
                .setNegativeButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(OptionSelActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }).show();
    }

}
