/*
 * Shows the entry screen where the user picks login or registration, gated by an agreement toggle,
 * with a privacy consent panel laid over it. Consent is kept in the "data" preferences under
 * "isDLXY". Accepting stores "true" and hides the panel on later visits, while declining stores
 * "false" and closes the screen. The agreement texts are spannable strings whose clickable spans
 * open NewsActivity with a URL and a title. The toggle state lives only in isAgree and starts
 * false each time the activity is created.
 */
package com.brivoto.lxtvaudio.loginandregister.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.tabbar.ui.NewsActivity;
import com.brivoto.lxtvaudio.utils.network.NetUrl;

public class SelectActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton checkBtn;
    /**
     * Flipped by read_btn. Login and register both refuse to proceed while it is false.
     */
    private boolean isAgree = false;

    private RelativeLayout rt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        setWhiteTextBar();

        setUpComment();

        findViewById(R.id.regist_btn).setOnClickListener(this);
        findViewById(R.id.login_btn).setOnClickListener(this);
        checkBtn = (ImageButton) findViewById(R.id.read_btn);
        checkBtn.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //隐私协议
        rt = (RelativeLayout) findViewById(R.id.rt_ys);
        setSpannableStringContent();
         // Only the exact string "true" hides the panel. A missing key reads as "", so the panel
         // shows on first use, and a stored "false" shows it as well.
         SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
        String ysxydl = preferences.getString("isDLXY", "");
        if (ysxydl.equals("true")) {
            rt.setVisibility(View.GONE);
        } else {
            rt.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.bt_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refusal is saved, but because only "true" hides the panel, it appears again
                // the next time this screen opens.
                SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("isDLXY", "false");
                edit.commit();
                rt.setVisibility(View.GONE);
                finish();
            }
        });
        findViewById(R.id.bt_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting hides the panel and keeps the screen open for the login or register
                // choice.
                SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("isDLXY", "true");
                edit.commit();
                rt.setVisibility(View.GONE);
            }
        });
    }

    private void setSpannableStringContent() {
        /**
         *  设置高亮背景色：textview.setHighlightColor
         */
        TextView tv_content = findViewById(R.id.tv_content);
        // Black is drawn behind the link while it is pressed.
        tv_content.setHighlightColor(Color.parseColor("#000000"));
        // The title is 6 characters long, so the color span over 0 to 6 covers the same range as
        // the clickable span.
        SpannableString spSDZC = new SpannableString("《隐私协议》");
        spSDZC.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SelectActivity.this, NewsActivity.class);
                intent.putExtra("url", NetUrl.privacyPolicy);
                intent.putExtra("title", "隐私协议");
                startActivity(intent);
                System.out.print("隐私协议");
            }

        }, 0, spSDZC.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spSDZC.setSpan(new ForegroundColorSpan(Color.parseColor("#559bff")), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_content.append(spSDZC);
        // The body text is appended after the clickable title and ends with the request to press
        // agree.
        tv_content.append("【生效日期：2022 年 6 月 12 日】\n" +
                "尊敬的用户，欢迎您注册/登录灵犀时光。我们将按照《登录协议》处理您的个人信息，因此请您务必在注册、登录灵犀时光之前，认真完整地阅读并理解、同意本协议条款。\n" +
                "1.当您使用注册功能时，您需要提供2-30位的用户名、8-16位数字和英文字母组成的密码用于注册账号，此功能无需您提供手机号、邮箱等个人敏感信息。\n2.当您使用登录功能时，您需要向我们提供您注册时的用户名和密码进行验证登录；请您注意，若您提供的账号未在本平台进行注册过，您需要先完成注册流程才能继续使用灵犀时光App。此类信息属于登录功能的必要信息，若您不提供，你将无法正常登录。\n");
        tv_content.append("如果您同意上述内容，请点击“同意”按钮以继续完成注册/登录功能。");
        /**
         * TextView的点击事件必须设置此函数
         */
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setUpComment() {
        /**
         *  设置高亮背景色：textview.setHighlightColor
         */
        TextView comment = (TextView) findViewById(R.id.comment_tv);
        // Alpha 00 makes the press highlight fully transparent, so tapping a link shows no
        // background.
        comment.setHighlightColor(Color.parseColor("#00ffffff"));

        SpannableString spUserAgree = new SpannableString("用户协议");
        spUserAgree.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SelectActivity.this, NewsActivity.class);
                intent.putExtra("url", NetUrl.userAgreement);
                intent.putExtra("title", "用户协议");
                startActivity(intent);

                System.out.print("用户协议");
            }

        }, 0, spUserAgree.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString spLoginAgree = new SpannableString("登录协议");
        spLoginAgree.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SelectActivity.this, NewsActivity.class);
                intent.putExtra("url", NetUrl.loginAgreement);
                intent.putExtra("title", "登录协议");
                startActivity(intent);
            }

        }, 0, spLoginAgree.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Both link texts are 4 characters long, so these white spans cover each link completely.
        // The result reads as user agreement, "和" (and), login agreement.
        spUserAgree.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spLoginAgree.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        comment.append(spUserAgree);
        comment.append("和");
        comment.append(spLoginAgree);

        /**
         * 重要：TextView的点击事件必须设置此函数
         */
        comment.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.read_btn :
                // The drawable is chosen from the old value before it flips. When isAgree was
                // false, the agree image appears and isAgree becomes true, so the icon shows the
                // new state.
                checkBtn.setImageDrawable(getDrawable(isAgree ? R.drawable.disagree_white:R.drawable.agree_white));
                isAgree = !isAgree;
                break;
            case R.id.login_btn:
                if (!isAgree) {
                    Toast.makeText(getApplicationContext(),"请先同意用户协议和登录协议",Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent1 = new Intent(this, LoginActivity.class);
                    // noBack 200 is the same extra that RegisterActivity's dialog sends when it
                    // opens LoginActivity.
                    intent1.putExtra("noBack",200);
                    startActivity(intent1);
                }
                break;
            case R.id.regist_btn :
                if (!isAgree) {
                    Toast.makeText(getApplicationContext(),"请先同意用户协议和登录协议",Toast.LENGTH_SHORT).show();
                } else {
                    // No username extra is sent, so RegisterActivity's username field starts
                    // empty.
                    startActivity(new Intent(this, RegisterActivity.class));
                }
                break;
        }
    }
}
