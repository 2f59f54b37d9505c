/*
 * Offers a bottom sheet with a wheel of entries, plus one final label from a string resource, when
 * this non-focusable text field is tapped. The entries are read from a database-backed config
 * store. The constructor opens the database and loads the PendingUpload entries. The first tap
 * turns their titles into the wheel labels, and later taps reuse the same dialog and adapter. Each
 * tap calls onOpen, positions the wheel from currentValue and attaches scrollListener once. A
 * wheel click sends the chosen label to resultListener and closes the sheet, after which the
 * dismiss listener sends nulls. setValue must run before the first tap, because the click path
 * reads currentValue's length.
 */
package com.cyrobex.tdlink.cs.widget.actionsheet;


import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import app.net.tls.TeleHealthDbHelper;
import app.telehealth.upload.ConfigStore;
import app.upload.model.PendingUpload;
import app.util.BluetoothHelper;
import com.cyrobex.tdlink.cs.widget.wheel.OnWheelClickedListener;
import app.shared.lib.core.widgets.wheel.adapters.WheelTextAdapter;

import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.widget.edittext.AEditText;
import com.cyrobex.tdlink.cs.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

 /*
  * Telehealth selection wheelActionSheet
  */

public class TeleHealthWheelButton extends AEditText {

    public WheelView wheelView;
    public Dialog wheelDialog;
    /**
     * Entries loaded once in the constructor. The wheel labels are their titles in the same order,
     * followed by one extra label.
     */
    public List<PendingUpload> items;
    public String currentValue;
    public OnResultListener resultListener;
    // 옵션 선택시 선택된 항목을 현재 항목에 입력한다
    public OnWheelClickedListener scrollListener = new OnWheelClickedListener() {
        @Override
        public void onItemClicked(WheelView wv, int oldIndex) {
            if (oldIndex < wv.getViewAdapter().getItemsCount()) {
                // Reads the label list held by the adapter, not items, so the extra last label can
                // also be picked and sent.
                String newValue = ((TeleHealthWheelAdapter) wv.getViewAdapter())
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
                // Runs on every dismissal, including the one scrollListener triggers after a pick.
                if (resultListener != null) {
                    resultListener.onSelected(null, null);
                }
            }
        };
    /**
     * Gives the anonymous listeners a handle on this widget to pass to resultListener.
     */
    public TeleHealthWheelButton self;
    public TeleHealthDbHelper dbHelper;
    public SQLiteDatabase database;
    public ConfigStore dataSource;
    public TeleHealthWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        setOnClickListener(clickListener);
    self = this;
        // Load the items from the database
    dbHelper = TeleHealthDbHelper.getInstance(this.getContext());
    // Opened once per widget instance and kept in the database field, which the config store is
    // built from.
    database = dbHelper.getWritableDatabase();
    // The DEMO_MODE preference (default false) is turned into a string and parsed, so only a value
    // reading "true" in any case gives true; the result is the store's second argument.
    boolean deleteConfigBeforeParse =
        Boolean.valueOf(BluetoothHelper.getPreference(getContext(), "DEMO_MODE", false).toString());
    dataSource = ConfigStore.getInstance(database, deleteConfigBeforeParse);
    // items is assigned only here. The wheel labels are built from it on the first tap and are not
    // rebuilt afterwards.
    items = dataSource.getSupportedLanguages(getContext());
    }
    public void setOnResultListener(OnResultListener listener){
        resultListener = listener;
    }
    public interface OnResultListener {
        public void onSelected(TeleHealthWheelButton thisInstance, String newValue);
        public void onOpen(TeleHealthWheelButton thisInstance);
    }
    public void setValue(String value) {
        currentValue = value;
    }
    public OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A focusable field ignores the tap; the constructor makes it non-focusable.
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
                TeleHealthWheelAdapter adapter =
                  (TeleHealthWheelAdapter) wheelView.getViewAdapter();
                if (adapter == null) {
                    // Built only when the wheel has no adapter yet, which is on the first tap.
                    List<String> nameList = new ArrayList<String>();
                    for (PendingUpload item : items){
                        nameList.add(item.title);
                    }
                    // This extra last label has no matching entry in items, so the label list is
                    // one longer than items.
                    nameList.add(getContext().getResources().getString(R.string.other_option));
                    adapter = new TeleHealthWheelAdapter(getContext(), nameList);
                    wheelView.setViewAdapter(adapter);
                    wheelView.setVisibility(3);
                }
                // Set scroll position+)
                if (adapter.getItemsCount() > 0) {
                    // Initial position initialization+)
                    int lastIndex = adapter.getItemsCount() - 1;
                    // Without a current value the wheel starts at the second item
                    int index = 1;
                    // Only items is searched, so the last label is reached only as the fallback.
                    // Example with entries [A, B] and labels [A, B, Other]: "" starts at B (index
                    // 1), "a" starts at A (0), and "c" starts at Other (2).
                    if (currentValue.length() > 0) {
                        // Falls back to the last item when no entry matches
                        index = lastIndex;
                        for(int i=0; i<items.size(); i++){
                            PendingUpload item = items.get(i);
                            if (currentValue.toLowerCase(Locale.US).equals(item.title.toLowerCase(Locale.US))) {
                                index = i;
                                break;
                            }
                        }
                    }
                    wheelView.setCurrentItem(index);
                }
                // Register the click listener only once
                if (wheelView.getClickingListeners().size() <= 0) {
                    // The wheel is reused across taps, so this keeps one scrollListener and one
                    // report per pick.
                    wheelView.clickingListeners.add(scrollListener);
                }
                // The animation is set before show; bottom gravity and full width are applied once
                // the window is shown.
                wheelDialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
                wheelDialog.show();
                wheelDialog.getWindow().setGravity(Gravity.BOTTOM);
                wheelDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    };
    /**
     * An inner class, so each adapter holds a reference to the button. Its items are label
     * strings, not PendingUpload objects.
     */
    public class TeleHealthWheelAdapter extends WheelTextAdapter {
        public List<String> items;
        public TeleHealthWheelAdapter(Context context, List<String> items) {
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
