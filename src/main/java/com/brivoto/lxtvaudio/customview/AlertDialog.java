/*
 * Builds a prompt in code rather than from a layout. builder() creates a rounded column holding a
 * title, a message and a row of two equal-width buttons. It wraps the column in a title-less
 * Dialog sized to four fifths of the screen width, then hides all four parts. The setters return
 * this so calls chain, and any part never set stays hidden. builder() must run before any other
 * method, since all of them use the views and dialog it creates.
 */
package com.brivoto.lxtvaudio.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoto.lxtvaudio.configure.utils.DensityUtil;

/**
 * The app's prompt: a title, a message and up to two buttons. One instance can be reused for many
 * prompts: setGone() hides everything, then each setter shows what it sets.
 */
public class AlertDialog {
    private Context context;
    private Dialog dialog;
    private TextView txtTitle;
    private TextView txtMsg;
    private Button btnNeg;
    private Button btnPos;

    public AlertDialog(Context context) {
        this.context = context;
    }

    /**
     * Creates new views and a new Dialog on each call, so a second call replaces every field with
     * a fresh prompt.
     */
    public AlertDialog builder() {
        int pad = DensityUtil.dp2px(context, 16);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(DensityUtil.dp2px(context, 10));
        layout.setBackground(background);

        txtTitle = new TextView(context);
        txtTitle.setTextSize(18);
        txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
        txtTitle.setTextColor(Color.BLACK);
        txtTitle.setGravity(Gravity.CENTER);
        layout.addView(txtTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        txtMsg = new TextView(context);
        txtMsg.setTextSize(16);
        txtMsg.setTextColor(Color.parseColor("#333333"));
        txtMsg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = pad / 2;
        layout.addView(txtMsg, msgParams);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = pad / 2;
        layout.addView(buttons, buttonsParams);

        btnNeg = new Button(context);
        btnNeg.setTextColor(Color.parseColor("#666666"));
        btnNeg.setBackgroundColor(Color.TRANSPARENT);
        // Width 0 and weight 1 on both buttons split the row evenly. A GONE button takes no space,
        // so a single visible button fills the row.
        buttons.addView(btnNeg, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        btnPos = new Button(context);
        btnPos.setTextColor(Color.parseColor("#559BFF"));
        btnPos.setBackgroundColor(Color.TRANSPARENT);
        buttons.addView(btnPos, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        // The window background is made transparent so only the layout's rounded drawable shows,
        // not the dialog's default frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Width is four fifths of the screen in pixels, using integer arithmetic; e.g. 1080 * 4 /
        // 5 = 864. Height follows the content.
        window.setLayout(context.getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);

        setGone();
        return this;
    }

    public AlertDialog setCancelable(boolean cancel) {
        // false stops both the back key and outside taps from closing the prompt; then only the
        // buttons or dismiss() close it.
        dialog.setCancelable(cancel);
        return this;
    }

    /**
     * 隐藏标题、内容和按钮
     */
    public AlertDialog setGone() {
        txtTitle.setVisibility(View.GONE);
        txtMsg.setVisibility(View.GONE);
        btnNeg.setVisibility(View.GONE);
        btnPos.setVisibility(View.GONE);
        return this;
    }

    public AlertDialog setTitle(String title) {
        txtTitle.setText(title);
        txtTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        txtMsg.setText(msg);
        txtMsg.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        // Calling a button setter again replaces that button's text and click listener.
        setButton(btnPos, text, listener);
        return this;
    }

    public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        setButton(btnNeg, text, listener);
        return this;
    }

    /**
     * 点击时先执行 listener（可为 null），再关闭对话框
     */
    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                // The dismiss runs after the caller's listener, so the listener acts while the
                // prompt is still showing.
                dialog.dismiss();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
