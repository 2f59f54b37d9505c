/*
 * Shows a bottom sheet with a wheel of auto-logout timeout choices when this non-focusable text
 * field is tapped. The choices come from a string array resource. The first tap builds the dialog
 * and adapter, and later taps reuse them; each tap scrolls the wheel to the option matching
 * currentValue and hooks scrollListener onto the wheel. A wheel item click sends the chosen string
 * and its index to resultListener and closes the dialog. Any dismissal then sends nulls with index
 * -1, so a listener sees a real pick followed by that null call. setValue must be called before
 * the first tap, because the click path reads currentValue's length.
 */
package com.cyrobex.tdlink.cs.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.cyrobex.tdlink.cs.widget.wheel.OnWheelClickedListener;
import app.shared.lib.core.widgets.wheel.adapters.WheelTextAdapter;

import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.widget.edittext.AEditText;
import com.cyrobex.tdlink.cs.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

 /*
  * 본자동 로그아웃 대기시간 wheelActionSheet
  */

public class AutoLogoutTimeoutWheelButton extends AEditText {

    /**
     * Created on the first tap and kept, so later taps reuse the same dialog, wheel and adapter.
     */
    public Dialog wheelDialog;
    /**
     * Timeout labels from the resource array. The adapter keeps this same list object, so a wheel
     * index is also an index into options.
     */
    public List<String> options;
    public String currentValue;
    public OnResultListener resultListener;
    // 옵션 선택시 선택된 항목을 현재 항목에 입력한다
    public final OnWheelClickedListener scrollListener = new OnWheelClickedListener() {
        @Override
        public void onItemClicked(WheelView wv, int oldIndex) {
            // An index past the end of the adapter's list is ignored; such a click neither reports
            // nor closes the sheet.
            if (oldIndex < wv.getViewAdapter().getItemsCount()) {
                String newValue = ((TimeoutWheelAdapter) wv.getViewAdapter())
                    .items.get(oldIndex).toString();
                // This comparison is case-sensitive, unlike the case-insensitive match used to
                // position the wheel. Picking the current value again reports nothing but still
                // closes the sheet.
                if (!newValue.equals(currentValue) && resultListener != null) {
                    resultListener.onSelected(self, newValue, oldIndex);
                }
                wheelDialog.dismiss();
            }
        }
    };

    public final DialogInterface.OnDismissListener dismissListener =
        new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, including the one scrollListener triggers and a tap
                // outside the sheet.
                if (resultListener != null) {
                    resultListener.onSelected(null, null, -1);
                }
            }
        };
    /**
     * Lets the anonymous listeners pass this widget to resultListener, since their own this is the
     * listener object.
     */
    public final AutoLogoutTimeoutWheelButton self;

    public AutoLogoutTimeoutWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeping the field non-focusable stops it taking focus for typing, and it is also the
        // condition clickListener checks before opening the sheet.
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        setOnClickListener(clickListener);
        self = this;
        int resId = R.array.auto_logout_timeout;
        options = new ArrayList(Arrays.asList(this.getResources().getStringArray(resId)));
    }

    public void setOnResultListener(OnResultListener listener) {
        resultListener = listener;
    }

    public interface OnResultListener {
        public void onSelected(AutoLogoutTimeoutWheelButton thisInstance, String newValue, int newIndex);
        public void onOpen(AutoLogoutTimeoutWheelButton thisInstance);
    }

    public void setValue(String value) {
        currentValue = value;
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A focusable field is treated as a plain text field, and the tap does nothing.
            if (!v.isFocusable()) {
                // show for single bottom sheet
                if (wheelDialog == null) {
                    wheelDialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
                    wheelDialog.setContentView(R.layout.actionsheet_wheel);
                    wheelDialog.setOnDismissListener(dismissListener);
                    wheelDialog.setCanceledOnTouchOutside(true);
                }
                // onOpen 이벤트 처리+)
                if (resultListener != null) {
                    // onOpen fires on every tap, before the wheel is filled and positioned.
                    resultListener.onOpen(self);
                }
                WheelView wheelView = (WheelView) wheelDialog.findViewById(R.id.wv);
                TimeoutWheelAdapter adapter =
                    (TimeoutWheelAdapter) wheelView.getViewAdapter();
                if (adapter == null) {
                    adapter =
                        new TimeoutWheelAdapter(getContext(), options);
                    wheelView.setViewAdapter(adapter);
                    wheelView.setVisibility(View.VISIBLE);
                }
                // 스크롤 위치 설정
                if (adapter.getItemsCount() > 0) {
                    // 초기 위치 초기화
                    int lastIndex = adapter.getItemsCount() - 1;
                    int index = 0;
                    // Example with options [a, b, c]: currentValue "" gives index 0, "B" matches
                    // at 1, and "x" matches nothing, so it gives 2, the last item.
                    if (currentValue.length() > 0) {
                        // Falls back to the last item when no option matches
                        index = lastIndex;
                        for (int i = 0; i < options.size(); ++i) {
                            String item = options.get(i);
                            if (currentValue.toLowerCase(Locale.US)
                                    .equals(item.toLowerCase(Locale.US))) {
                                index = i;
                                break;
                            }
                        }
                    }
                    wheelView.setCurrentItem(index);
                }
                // Register the click listener only once
                if (wheelView.getClickingListeners().size() <= 0) {
                        // The dialog and wheel persist between taps, so adding the listener on
                        // each tap would report one pick several times.
                        wheelView.clickingListeners.add(scrollListener);
                }
                // The animation is set before show so the opening uses it. Gravity and the
                // full-width layout are then applied to the shown window to pin the sheet to the
                // bottom edge.
                wheelDialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
                wheelDialog.show();
                wheelDialog.getWindow().setGravity(Gravity.BOTTOM);
                wheelDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    };

    /**
     * Static, so it holds no reference to the button; it reads labels straight from the list it is
     * given.
     */
    public static class TimeoutWheelAdapter extends WheelTextAdapter {
        public final List<String> items;

        public TimeoutWheelAdapter(Context context, List<String> items) {
            super(context, R.layout.note_wheel_widget_item, 0);
            this.items = items;
            itemTextResId = R.id.tv_content;
        }

        @Override
        public View getItemView(int index, View convertView, ViewGroup parent) {
            View view = super.getItemView(index, convertView, parent);
            return view;
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        public CharSequence getItemText(int index) {
            return items.get(index);
        }
    }

}
