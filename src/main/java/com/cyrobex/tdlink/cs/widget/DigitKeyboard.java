/*
 * A numeric keypad view that inflates the digit_keyboard layout into itself, tags each button with
 * an Android key code and forwards every button click to one registered listener as that code.
 * Each constructor runs the same sequence: inflate the layout, look up and tag the buttons, then
 * attach this view as their click listener.
 */
package com.cyrobex.tdlink.cs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyrobex.tdlink.cs.R;

/**
 * 数字键盘
 */
public class DigitKeyboard extends LinearLayout implements View.OnClickListener {

    private ImageButton btn_num0;
    private ImageButton btn_num1;
    private ImageButton btn_num2;
    private ImageButton btn_num3;
    private ImageButton btn_num4;
    private ImageButton btn_num5;
    private ImageButton btn_num6;
    private ImageButton btn_num7;
    private ImageButton btn_num8;
    private ImageButton btn_num9;
    private ImageButton btn_dot;
    /**
     * Bound to the ib_del view and tagged with KEYCODE_DEL, so clicks on it report the delete key
     * code.
     */
    private ImageButton btn_enter;

    public DigitKeyboard(Context context) {
        super(context);
        initLayout(context);
    }

    public DigitKeyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context);
    }

    public DigitKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (isInEditMode()) {
            return;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }
    }

    /**
     * 当点击按钮时触发
     */
    @Override
    public void onClick(View v) {
        if (this.mOnClickedListener != null) {
            // The tag set in findViews is a boxed Integer, so toString followed by Integer.valueOf
            // gives back the same number: the button tagged KEYCODE_1 (8) yields "8", then 8. With
            // no listener set, the click is ignored.
            this.mOnClickedListener.onClicked(Integer.valueOf(v.getTag().toString()));
        }
    }

    private void initLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater is returned, the buttons stay null and no clicks are ever delivered.
        if (inflater != null) {
            // With attachToRoot set to true, the inflated views become children of this
            // LinearLayout, which lets findViews locate them through this.findViewById.
            inflater.inflate(R.layout.digit_keyboard, this, true);
            findViews();
            setListeners();
        }
    }

    private void findViews() {
        btn_num1 = (ImageButton) this.findViewById(R.id.ib_num1);
        btn_num2 = (ImageButton) this.findViewById(R.id.ib_num2);
        btn_num3 = (ImageButton) this.findViewById(R.id.ib_num3);
        btn_num4 = (ImageButton) this.findViewById(R.id.ib_num4);
        btn_num5 = (ImageButton) this.findViewById(R.id.ib_num5);
        btn_num6 = (ImageButton) this.findViewById(R.id.ib_num6);
        btn_num7 = (ImageButton) this.findViewById(R.id.ib_num7);
        btn_num8 = (ImageButton) this.findViewById(R.id.ib_num8);
        btn_num9 = (ImageButton) this.findViewById(R.id.ib_num9);
        btn_num0 = (ImageButton) this.findViewById(R.id.ib_num0);
        btn_dot = (ImageButton) this.findViewById(R.id.ib_dot);
        btn_enter = (ImageButton) this.findViewById(R.id.ib_del);

        // Each tag is the KeyEvent key code rather than the digit itself, so 0 to 9, the period
        // and delete all share one integer space for onClick.
        btn_num1.setTag(KeyEvent.KEYCODE_1);
        btn_num2.setTag(KeyEvent.KEYCODE_2);
        btn_num3.setTag(KeyEvent.KEYCODE_3);
        btn_num4.setTag(KeyEvent.KEYCODE_4);
        btn_num5.setTag(KeyEvent.KEYCODE_5);
        btn_num6.setTag(KeyEvent.KEYCODE_6);
        btn_num7.setTag(KeyEvent.KEYCODE_7);
        btn_num8.setTag(KeyEvent.KEYCODE_8);
        btn_num9.setTag(KeyEvent.KEYCODE_9);
        btn_num0.setTag(KeyEvent.KEYCODE_0);
        btn_dot.setTag(KeyEvent.KEYCODE_PERIOD);
        btn_enter.setTag(KeyEvent.KEYCODE_DEL);
    }

    private void setListeners() {
        // In the layout editor preview the buttons are found and tagged but never wired, so clicks
        // there do nothing.
        if (!isInEditMode()) {
            btn_num1.setOnClickListener(this);
            btn_num2.setOnClickListener(this);
            btn_num3.setOnClickListener(this);
            btn_num4.setOnClickListener(this);
            btn_num5.setOnClickListener(this);
            btn_num6.setOnClickListener(this);
            btn_num7.setOnClickListener(this);
            btn_num8.setOnClickListener(this);
            btn_num9.setOnClickListener(this);
            btn_num0.setOnClickListener(this);
            btn_dot.setOnClickListener(this);
            btn_enter.setOnClickListener(this);
        }
    }

    /**
     * Only one listener is held: each call to setOnClickedListener replaces the previous one, and
     * passing null turns off click delivery.
     */
    private OnClickedListener mOnClickedListener;

    public void setOnClickedListener(OnClickedListener l) {
        this.mOnClickedListener = l;
    }

    public interface OnClickedListener {
        /**
         * The code passed here is an Android KeyEvent key code, such as KEYCODE_0 or KEYCODE_DEL,
         * and not the numeric value of the key.
         */
        void onClicked(int code);
    }
}
