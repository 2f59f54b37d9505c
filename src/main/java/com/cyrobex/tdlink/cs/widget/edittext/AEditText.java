/*
 * Text field that swaps its background resource with focus and forwards focus changes and the end
 * of typing to one imeBackListener. Both the editor-action path and the pre-IME back key pass the
 * field's current text to onImeBack, so a listener handles both ways of finishing in one place.
 */
package com.cyrobex.tdlink.cs.widget.edittext;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText of the forms. It tells one listener when it gains or loses focus and when typing ends
 * (an IME action, or back while the keyboard is up), and it swaps its background between
 * normalBackground and selectedBackground with the focus. A background of 0 is left alone.
 */
public class AEditText extends EditText {

    /**
     * Drawable resource ids; the default 0 means no swap, since 0 is never a valid resource id, so
     * the layout's own background stays.
     */
    public int normalBackground;
    public int selectedBackground;
    public boolean isNewPlanPage;
    /**
     * Only one listener is held; setting another replaces it, and null turns off both callbacks.
     */
    public OnEditTextImeBackListener imeBackListener;
    public IdleListener idleListener;

    public interface OnEditTextImeBackListener {
        void onFocusChanged(AEditText editText, boolean hasFocus, int direction, Rect previouslyFocusedRect);

        void onImeBack(AEditText editText, String text);
    }

    public interface IdleListener {
    }

    public AEditText(Context context) {
        super(context);
    }

    public AEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
        this.imeBackListener = listener;
    }

    public void setIdleListener(IdleListener listener) {
        this.idleListener = listener;
    }

    public void setIsNewPlanPage(boolean isNewPlanPage) {
        this.isNewPlanPage = isNewPlanPage;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        int background = focused ? selectedBackground : normalBackground;
        if (background != 0) {
            setBackgroundResource(background);
        }
        if (imeBackListener != null) {
            imeBackListener.onFocusChanged(this, focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        // super runs first, so the framework's default handling of the action happens before the
        // listener reads the text.
        super.onEditorAction(actionCode);
        if (imeBackListener != null) {
            imeBackListener.onImeBack(this, getText().toString());
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Checking ACTION_UP makes one back press report once, although both its down and up
        // events pass through here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && imeBackListener != null) {
            imeBackListener.onImeBack(this, getText().toString());
        }
        // Returning super's result leaves the back key to the framework, so the keyboard still
        // closes.
        return super.onKeyPreIme(keyCode, event);
    }
}
