/*
 * Shows a spinner above a fixed loading label in a rounded panel, all built in the constructor, so
 * the dialog is ready to show as soon as it is created. The theme passed in governs the dialog
 * window around the panel. The class has no other methods, so the label cannot be changed.
 */
package com.brivoto.lxtvaudio.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivoto.lxtvaudio.configure.utils.DensityUtil;

/**
 * 加载中对话框
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int themeResId) {
        // The theme goes to Dialog, which applies it to the window. The code below only supplies
        // the content.
        super(context, themeResId);
        int pad = DensityUtil.dp2px(context, 20);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#CC000000"));
        background.setCornerRadius(DensityUtil.dp2px(context, 10));
        layout.setBackground(background);

        ProgressBar progressBar = new ProgressBar(context);
        layout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView textView = new TextView(context);
        textView.setText("加载中...");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Half of the 20dp panel padding, 10dp, separates the label from the spinner.
        textParams.topMargin = pad / 2;
        layout.addView(textView, textParams);

        // Content is set once here, so every instance shows the same spinner and label.
        setContentView(layout);
    }
}
