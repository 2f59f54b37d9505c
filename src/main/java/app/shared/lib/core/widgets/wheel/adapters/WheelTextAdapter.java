/*
 * Base for text-only wheel adapters. A subclass supplies getItemText, and getItem reuses or
 * inflates a row and puts that text into it. No item list is held here, so the count and the data
 * belong to the subclass.
 */
package app.shared.lib.core.widgets.wheel.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrobex.tdlink.cs.widget.wheel.adapter.WheelViewAdapter;

/**
 * Wheel adapter whose rows are inflated from itemResId and show getItemText in the TextView
 * itemTextResId (0 means the row itself is the TextView).
 */
public abstract class WheelTextAdapter implements WheelViewAdapter {

    public final Context context;
    public final LayoutInflater inflater;
    public int itemResId;
    public int itemTextResId;

    public WheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemResId = itemResource;
        this.itemTextResId = itemTextResource;
    }

    public abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Delegates so that a subclass can override getItemView alone.
        return getItemView(index, convertView, parent);
    }

    public View getItemView(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are used as they come, so a change to itemResId after first use
            // affects only newly inflated rows.
            convertView = inflater.inflate(itemResId, parent, false);
        }
        // With itemTextResId 0 the inflated root must itself be a TextView, or this cast throws
        // ClassCastException; with an id the row lacks, findViewById returns null and setText
        // throws.
        TextView textView = (TextView) (itemTextResId != 0 ? convertView.findViewById(itemTextResId) : convertView);
        textView.setText(getItemText(index));
        return convertView;
    }

    /**
     * The wheel shows no empty rows.
     */
    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * The items of these adapters are fixed once the adapter is built, so no observer is ever told
     * of a change.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }
}
