/*
 * Keeps the code in one invisible, number-only EditText stacked over the row of cells. Because it
 * is added last and fills the frame, taps reach the field and the keyboard types into it, while
 * the cells only mirror its text. After every change the watcher copies character i into cell i
 * and clears the rest, then notifies the listener. Typing and showSMSCode both pass through that
 * watcher, and getPhoneCode reads the field, so the field's text is the only store of the code.
 */
package com.brivoto.lxtvaudio.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoto.lxtvaudio.configure.utils.DensityUtil;

import java.util.List;

/**
 * 验证码输入框：一行 6 个数字格，上面盖一个透明的数字输入框，输入的数字依次显示在格子里。
 */
public class PhoneCode extends FrameLayout {
    /**
     * Sets the cell count, the field's length cap and the length that fires onSucess; changing it
     * changes all three.
     */
    private static final int CODE_LENGTH = 6;

    public interface OnInputListener {
        /**
         * Called with the whole code whenever a change leaves the field holding exactly
         * CODE_LENGTH characters.
         */
        void onSucess(String code);

        /**
         * Called on every text change, deletions included, before any onSucess for the same
         * change.
         */
        void onInput();
    }

    private TextView[] codeViews = new TextView[CODE_LENGTH];
    private EditText editText;
    private OnInputListener onInputListener;

    public PhoneCode(Context context) {
        this(context, null);
    }

    public PhoneCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        int margin = DensityUtil.dp2px(context, 5);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < CODE_LENGTH; i++) {
            TextView codeView = new TextView(context);
            codeView.setGravity(Gravity.CENTER);
            codeView.setTextSize(22);
            codeView.setTextColor(Color.parseColor("#333333"));
            GradientDrawable border = new GradientDrawable();
            border.setColor(Color.WHITE);
            border.setStroke(DensityUtil.dp2px(context, 1), Color.parseColor("#CCCCCC"));
            border.setCornerRadius(DensityUtil.dp2px(context, 4));
            codeView.setBackground(border);
            // Width 0 and weight 1 share the row equally among the cells. Each cell is 48dp high
            // with 5dp margins on both sides.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, DensityUtil.dp2px(context, 48), 1);
            params.leftMargin = margin;
            params.rightMargin = margin;
            row.addView(codeView, params);
            codeViews[i] = codeView;
        }
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter refuses a seventh digit, so onSucess can fire only at exactly six
        // characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        // Transparent text and background plus a hidden cursor make the field invisible, while it
        // still takes focus and input.
        editText.setTextColor(Color.TRANSPARENT);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setCursorVisible(false);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = s.toString();
                for (int i = 0; i < CODE_LENGTH; i++) {
                    // Example: the code "472" puts 4, 7 and 2 into cells 0 to 2 and clears cells 3
                    // to 5, so deleting a digit empties its cell.
                    codeViews[i].setText(i < code.length() ? String.valueOf(code.charAt(i)) : "");
                }
                // With no listener set, the cells still update; only the callbacks are skipped.
                if (onInputListener != null) {
                    onInputListener.onInput();
                    // onSucess fires on every change that leaves six characters, so setting
                    // another full code fires it again.
                    if (code.length() == CODE_LENGTH) {
                        onInputListener.onSucess(code);
                    }
                }
            }
        });
        addView(editText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnInputListener(OnInputListener onInputListener) {
        this.onInputListener = onInputListener;
    }

    /**
     * 把给出的数字填进格子，和手动输入一样，填满时回调 onSucess
     */
    public void showSMSCode(List<String> codes) {
        // Joins the pieces in list order, and an empty list clears the field. The length filter
        // also applies to setText, so a joined result longer than six characters is cut to six.
        StringBuilder code = new StringBuilder();
        for (String c : codes) {
            code.append(c);
        }
        editText.setText(code);
        // Moves the cursor to the end so further typing appends after the filled digits.
        editText.setSelection(editText.getText().length());
    }

    /**
     * 已输入的验证码
     */
    public String getPhoneCode() {
        return editText.getText().toString();
    }
}
