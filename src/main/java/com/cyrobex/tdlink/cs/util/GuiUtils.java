/*
 * Static Android UI helpers with no shared state: they measure text, convert dip to pixels,
 * dismiss or build dialogs, toggle the soft keyboard, read screen size and guess whether a
 * navigation bar exists. The larger part moves focus through a caller-supplied array of view ids,
 * wrapping at the ends. nextCtrl and prevCtrl find the focused index with getCurrentFocusIdx, scan
 * with nextVisibleCtrl or prevVisibleCtrl, then move focus with focusVisibleView. The scans call
 * focusVisibleView only as a visibility probe, with setFocus false.
 */
package com.cyrobex.tdlink.cs.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.interfaces.CustomAlertOnClickListener;

import java.util.HashMap;

public class GuiUtils {

    /**
     * Ascent is negative (above the baseline) and descent positive, so their sum is the difference
     * of the two extents and abs turns it into a positive height.
     */
    public static float calTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();

        //Use abs to function correctly
        return Math.abs(fm.ascent + fm.descent);
    }

    public static float calTextWidth(String text, Paint paint) {
        //return the width of the text
        return paint.measureText(text);
    }

    /**
     * type is a TypedValue unit constant; at density 2.0, a value of 30 with COMPLEX_UNIT_DIP
     * gives 60.0 pixels.
     */
    public static float convertTypeValueToPixel(Context context, float value, int type) {

        return TypedValue.applyDimension(type, value, context.getResources().getDisplayMetrics());
    }

    /**
     * The parameter named activity is a FragmentManager; a missing tag does nothing.
     */
    public static void dismissDialogFragment(FragmentManager activity, String dialogTag) {

        DialogFragment dialog = (DialogFragment) activity.findFragmentByTag(dialogTag);
        if (dialog != null) {
            // The state-loss variant lets this run after the host has saved its state, and
            // executing pending transactions removes the fragment now, so a following
            // findFragmentByTag no longer finds it.
            dialog.dismissAllowingStateLoss();
            activity.executePendingTransactions();
        }
    }

    /**
     * Only View.VISIBLE shows the keyboard; INVISIBLE and GONE hide it, and any other value does
     * nothing.
     */
    public static void setKeypadVisibility(Context context, EditText editText, int visibility) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (visibility) {
            case View.VISIBLE:
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                break;

            case View.INVISIBLE:
            case View.GONE:
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                break;
        }
    }

    public static HashMap<String, Integer> getScreenResolution(Context context) {

        int width;
        int height;

        Point size = new Point();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Both branches read the default display; the map keys are SCREEN_HEIGHT and SCREEN_WIDTH.
        if (Build.VERSION.SDK_INT >= 13) {
            w.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        } else {
            Display d = w.getDefaultDisplay();
            width = d.getWidth();
            height = d.getHeight();
        }

        HashMap<String, Integer> mapSize = new HashMap<>();
        mapSize.put("SCREEN_HEIGHT", height);
        mapSize.put("SCREEN_WIDTH", width);

        return mapSize;
    }

    /**
     * A fixed 30dp converted to pixels, not a value read from the system; at density 2.0 it
     * returns 60.
     */
    public static int getStatusBarHeight(Context context) {
        return Math.round(convertTypeValueToPixel(context, 30.0f, TypedValue.COMPLEX_UNIT_DIP));
    }

    /**
     * A fixed 48dp, which rounds to 96 pixels at density 2.0.
     */
    public static int getTabBarHeight(Context context) {
        return Math.round(convertTypeValueToPixel(context, 48.0f, TypedValue.COMPLEX_UNIT_DIP));
    }

    public static Dialog showConfirmDialog(Activity context, boolean cancelable, String title, String description, final CustomAlertOnClickListener backHandler) {

        final Dialog inDialog = new Dialog(context, R.style.CustomDialog);
        inDialog.setContentView(R.layout.confirm_dialog);
        // A transparent window background, so only the layout's own drawing shows behind the
        // content.
        inDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        inDialog.setCancelable(cancelable);

        //get view component
        TextView tvDesc = (TextView) inDialog.findViewById(R.id.tv_desc);
        Button btnConfirm = (Button) inDialog.findViewById(R.id.btn_confirm);

        tvDesc.setText(description);

        inDialog.show();

        // The button never dismisses the dialog itself; the handler receives the dialog so it can,
        // and with a null handler a click does nothing.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (backHandler != null)
                    backHandler.onClick(inDialog, v);
            }
        });

        return inDialog;
    }

    public static boolean hasNavBar(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no such resource, which sends control to
        // the key-based guess.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");

        if (id > 0) {
            return resources.getBoolean(id);
        } else {
            //no navigation bar when the device has a permanent menu key or a back key
            boolean hasHomeKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean backKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasHomeKey && !backKey;
        }
    }

    /**
     * objRef must be a Dialog or an Activity, since anything else fails the cast; returns the
     * first index whose id matches the focused view, or -1 when nothing has focus or the focused
     * view is not in the list.
     */
    private static int getCurrentFocusIdx(Object objRef, int[] ctrlId) {
        int resultIdx = -1;
        View selectedCtrl;

        if (objRef instanceof Dialog)
            selectedCtrl = ((Dialog) objRef).getCurrentFocus();
        else
            selectedCtrl = ((Activity) objRef).getCurrentFocus();

        if (selectedCtrl != null) {
            for (int i = 0; i < ctrlId.length; i++) {
                if (selectedCtrl.getId() == ctrlId[i]) {
                    resultIdx = i;
                    break;
                }
            }
        }

        return resultIdx;
    }

    private static boolean focusVisibleView(View dialogRoot, int viewId) {
        return focusVisibleView(dialogRoot, viewId, true);
    }

    /**
     * Checks only the view and its direct parent, not higher ancestors; every id passed in must
     * exist under dialogRoot, because the lookup result is used without a null check.
     */
    private static boolean focusVisibleView(View dialogRoot, int viewId, boolean setFocus) {

        View ctrl = dialogRoot.findViewById(viewId);

        //process the view only when it and parent view are visible
        if (ctrl.getVisibility() == View.VISIBLE && ctrl.getParent() != null && ((View) ctrl.getParent()).getVisibility() == View.VISIBLE) {
            if (setFocus)
                ctrl.requestFocus();
            return true;
        } else
            return false;
    }

    /**
     * Scans forward from the index after focusIdx and returns the first visible index, or -1 when
     * none remains; with ids [A, B, C], focus 0 and B hidden, it returns 2.
     */
    private static int nextVisibleCtrl(View dialogRoot, int[] ctrlId, int focusIdx) {
        int nextFocusIdx = focusIdx;

        while (true) {
            if (++nextFocusIdx >= ctrlId.length) {
                nextFocusIdx = -1;
                break;
            }

            if (focusVisibleView(dialogRoot, ctrlId[nextFocusIdx], false)) {
                break;
            }
        }

        return nextFocusIdx;
    }

    /**
     * Mirror of nextVisibleCtrl; starting from ctrlId.length scans from the last index downward.
     */
    private static int prevVisibleCtrl(View dialogRoot, int[] ctrlId, int focusIdx) {
        int nextFocusIdx = focusIdx;

        while (true) {
            if (--nextFocusIdx < 0) {
                nextFocusIdx = -1;
                break;
            }

            if (focusVisibleView(dialogRoot, ctrlId[nextFocusIdx], false)) {
                break;
            }
        }

        return nextFocusIdx;
    }

    public static boolean prevCtrl(Object objRef, View dialogRoot, int[] ctrlId) {
        int focusIdx = getCurrentFocusIdx(objRef, ctrlId);

        if (focusIdx != -1) {
            while (focusIdx != -1) {
                // For a Dialog the focused control is only focused again when it is visible, with
                // no movement.
                if (objRef instanceof Dialog) {
                    if (focusVisibleView(dialogRoot, ctrlId[focusIdx]))
                        break;
                } else {
                    //to previous visible control
                    focusIdx = prevVisibleCtrl(dialogRoot, ctrlId, focusIdx);

                    //check for last visible control if currently on first visible control
                    if (focusIdx == -1)
                        focusIdx = prevVisibleCtrl(dialogRoot, ctrlId, ctrlId.length);

                    if (focusVisibleView(dialogRoot, ctrlId[focusIdx]))
                        break;
                }
            }
        } else {
            //move control from bottom to top if no control focus before
            focusIdx = prevVisibleCtrl(dialogRoot, ctrlId, ctrlId.length);
            if (focusIdx != -1 && focusVisibleView(dialogRoot, ctrlId[focusIdx]))
                return true;
        }

        return (focusIdx != -1) ? true : false;
    }

    /**
     * Returns true when a control index was settled on; with focus on the last visible control,
     * nextVisibleCtrl yields -1 and the restart from -1 wraps to the first visible one.
     */
    public static boolean nextCtrl(Object objRef, View dialogRoot, int[] ctrlId) {
        int focusIdx = getCurrentFocusIdx(objRef, ctrlId);

        if (focusIdx != -1) {
            while (focusIdx != -1) {
                if (objRef instanceof Dialog) {
                    if (focusVisibleView(dialogRoot, ctrlId[focusIdx]))
                        break;
                } else {
                    //to next visible control
                    focusIdx = nextVisibleCtrl(dialogRoot, ctrlId, focusIdx);

                    //check for first visible control if currently on last visible control
                    if (focusIdx == -1)
                        focusIdx = nextVisibleCtrl(dialogRoot, ctrlId, -1); //use -1 to check for all visible control

                    if (focusVisibleView(dialogRoot, ctrlId[focusIdx]))
                            break;
                }
            }

        } else {

            //move control from top to bottom if no control focus before
            focusIdx = nextVisibleCtrl(dialogRoot, ctrlId, -1);
            // With nothing focused, focus goes to the first visible control.
            if (focusIdx != -1 && focusVisibleView(dialogRoot, ctrlId[focusIdx]))
                return true;
        }

        return (focusIdx != -1) ? true : false;
    }

}
