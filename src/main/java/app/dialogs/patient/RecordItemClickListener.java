/*
 * Opens the remove dialog for a tapped record row. For positions inside the current list it passes
 * the row's recordId and position to a MeasureRemoveFragment, attaches a MeasureRemoveListener,
 * and marks the row selected. Taps on blank filler rows clear the selection. Either way the
 * adapter redraws, so the highlight follows selectedPosition.
 */
package app.dialogs.patient;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.upload.model.MeterRecord;

import java.util.List;

public class RecordItemClickListener implements AdapterView.OnItemClickListener {

    public final RecordFragment fragment;

    public RecordItemClickListener(RecordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Reads the adapter currently on recordList, since onStart replaces it on every start.
        List<MeterRecord> records = ((RecordFragment.RecordAdapter) fragment.recordList.getAdapter()).records;
        int recordCount = records != null ? records.size() : 0;
        if (position < recordCount){
            RecordFragment.ViewHolder holder = (RecordFragment.ViewHolder)view.getTag();
            // recordId is the record's countA cached by getView, not the displayed row number.
            int measureId = holder.recordId;
            MeasureRemoveFragment dialog = new MeasureRemoveFragment();
            Bundle args = new Bundle();
            args.putInt("MeasureRemoveFragmentMeasureId", measureId);
            args.putInt("MeasureRemoveFragmentPosition", position);
            dialog.setArguments(args);
            dialog.show(fragment.getChildFragmentManager(), "MeasureRemoveFragment");
            dialog.removeListener = new MeasureRemoveListener(this);
            fragment.selectedPosition = position;
        } else {
            fragment.selectedPosition = -1;
        }
        ((RecordFragment.RecordAdapter) fragment.recordList.getAdapter()).notifyDataSetChanged();
    }
}
