/*
 * Shows a bottom sheet with a wheel of ordering choices when this non-focusable text field is
 * tapped, and reports the picked label to resultListener. The choices come from a string array
 * resource. The dialog and adapter are made on the first tap and reused after that. Each tap calls
 * onOpen, scrolls the wheel to the entry matching currentValue (ignoring case), and registers
 * scrollListener if the wheel has none. A wheel click sends the label and closes the dialog; the
 * dismiss listener then sends a pair of nulls, so listeners get a pick followed by null values.
 * currentValue must be set through setValue before the first tap.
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
  * Order-by selection wheelActionSheet
  */

public class OrderByWheelButton extends AEditText {

    /**
     * Reassigned from the dialog on every tap; it stays null until the first tap.
     */
    public WheelView wheelView;
    public Dialog wheelDialog;
    /**
     * The adapter keeps this same list object, so a wheel index also indexes this list.
     */
    public List<String> options;
    public String currentValue;
    public OnResultListener resultListener;
    // 옵션 선택시 선택된 항목을 현재 항목에 입력한다
	public OnWheelClickedListener scrollListener = new OnWheelClickedListener() {
        @Override
        public void onItemClicked(WheelView wv, int oldIndex) {
            // An index beyond the list is ignored and leaves the sheet open.
            if (oldIndex < wv.getViewAdapter().getItemsCount()) {
                String newValue = ((OrderByWheelAdapter) wv.getViewAdapter())
                    .items.get(oldIndex).toString();
                if (newValue != currentValue && resultListener != null) {
                    resultListener.onSelected(self, newValue);
                }
                wheelDialog.dismiss();
            }
        }
    };

	public DialogInterface.OnDismissListener dismissListener =
        new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Fires on every dismissal, whether it follows a pick or a tap outside the sheet.
                if (resultListener != null) {
                    resultListener.onSelected(null, null);
                }
            }
        };

	/**
	 * Lets the anonymous listeners hand this widget to resultListener.
	 */
	public OrderByWheelButton self;
	public OrderByWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
		setOnClickListener(clickListener);
		self = this;
		int resId = R.array.order_by;
		options = new ArrayList(Arrays.asList(this.getResources().getStringArray(resId)));
	}

	public void setOnResultListener(OnResultListener listener){
		resultListener = listener;
	}

	public interface OnResultListener {
        public void onSelected(OrderByWheelButton thisInstance, String newValue);
        public void onOpen(OrderByWheelButton thisInstance);
	}

	public void setValue(String value) {
		currentValue = value;
	}

	public OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The constructor clears focusability; a focusable field ignores the tap.
			if (!v.isFocusable()) {
			// show for single bottom sheet
				if (wheelDialog == null) {
					wheelDialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
					wheelDialog.setContentView(R.layout.actionsheet_wheel);
					wheelDialog.setOnDismissListener(dismissListener);
					wheelDialog.setCanceledOnTouchOutside(true);
				}
				if (resultListener != null) {
                    resultListener.onOpen(self);
				}
				wheelView = (WheelView) wheelDialog.findViewById(R.id.wv);
				OrderByWheelAdapter adapter = (OrderByWheelAdapter) wheelView.getViewAdapter();
				if (adapter == null) {
					adapter = new OrderByWheelAdapter(getContext(), options);
					wheelView.setViewAdapter(adapter);
					wheelView.setVisibility(3);
				}
				// 스크롤 위치 설정
				if (adapter.getItemsCount() > 0) {
					// 초기 위치 초기화
					int lastIndex = adapter.getItemsCount() - 1;
					int index = 0;
					// Example with entries [x, y, z]: "" starts at x, "Y" starts at y, and an
					// unmatched "w" starts at z.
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
					// The wheel is reused, so without this check each tap would add another copy
					// of the listener.
					wheelView.clickingListeners.add(scrollListener);
				}
				// The animation is set before show. Bottom gravity and full width are applied
				// afterwards, to the shown window.
				wheelDialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
				wheelDialog.show();
				wheelDialog.getWindow().setGravity(Gravity.BOTTOM);
				wheelDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
	};

	/**
	 * An inner class, so each adapter keeps a reference to the button that made it.
	 */
	public class OrderByWheelAdapter extends WheelTextAdapter {
		public List<String> items;

		public OrderByWheelAdapter(Context context, List<String> items) {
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
