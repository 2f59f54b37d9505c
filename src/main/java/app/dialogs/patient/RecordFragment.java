/*
 * Shows meter records as a fixed-height table with three filters (all, uploaded, not uploaded),
 * each backed by one of the inherited lists summaryRecords, archivedRecords and pendingRecords.
 * onCreateView binds the views and works out a pixel row height. onStart builds a RecordAdapter,
 * applies filterMode through a show method, and applies the stored sort order; onStop saves that
 * order as an index. Rows with extra lab values show "..." and open a popup filled from
 * detailRows, which getView records while binding. The remove and upload buttons go through
 * showDialog and upload(), and a confirmed delete re-runs onStart to rebuild everything.
 */
package app.dialogs.patient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrobex.tdlink.cs.ImportActivity;
import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.MonitorMeterConnectionService;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.UploadActivity;
import com.cyrobex.tdlink.cs.widget.actionsheet.OrderByWheelButton;

import app.util.BluetoothHelper;
import com.cyrobex.tdlink.cs.util.DateUtils;
import com.cyrobex.tdlink.cs.util.GuiUtils;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import app.upload.model.MeterRecord;
import app.util.ValueHelper;
import device.model.MeasureType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * summaryRecords, archivedRecords, pendingRecords, recordRepository, demoMode, locale and
 * formatValue(MeasureType, double) are not declared here and come from HistoryFragment.
 */
public class RecordFragment extends HistoryFragment {
    /**
     * Always reports at least a minimum number of rows, so the table keeps its grid even when few
     * records exist; positions past the end of records are drawn as blank rows.
     */
    public class RecordAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        /**
         * Holds the very list object passed to setRecords, not a copy, so sortRecords reorders the
         * fragment's own list in place.
         */
        public List<MeterRecord> records;
        /**
         * Pixel height forced onto every row container; onStart passes visibleRowCount here.
         */
        public int rowHeight;

        @Override
        public int getCount() {
            // The ListView's tag holds the wanted row count as text, capped at 10. Example: tag
            // "7" with 3 records gives 7 rows, 4 of them blank; tag "12" with 15 records gives 15
            // rows.
            int reqCount = Integer.valueOf(recordList.getTag().toString());
            if (reqCount > 10)
                reqCount = 10;
            return records.size() >= reqCount ? records.size() : reqCount;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a record; clicks reach the record through
            // ViewHolder.recordId.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public RecordAdapter(Context context, int rowHeight) {
            inflater = LayoutInflater.from(context);
            // Starts on pendingRecords until a show method calls setRecords.
            records = pendingRecords;
            this.rowHeight = rowHeight;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Child views are looked up once per new row view and cached in a ViewHolder
                // stored as the view's tag. RecordItemClickListener reads that tag to get
                // recordId.
                convertView = inflater.inflate(R.layout.record_list_content, null);
                holder = new ViewHolder();
                holder.container = ((LinearLayout)convertView.findViewById(R.id.ll_content_id));
                holder.row = (TableRow)convertView.findViewById(R.id.row_content);
                holder.idText = ((TextView)convertView.findViewById(R.id.tv_content_id));
                holder.dateText = ((TextView)convertView.findViewById(R.id.tv_content_date));
                holder.patientIdText = ((TextView)convertView.findViewById(R.id.tv_content_pid));
                holder.bpText = ((TextView)convertView.findViewById(R.id.tv_content_bp));
                holder.bgText = ((TextView)convertView.findViewById(R.id.tv_content_bg));
                holder.tmText = ((TextView)convertView.findViewById(R.id.tv_content_tm));
                holder.poText = ((TextView)convertView.findViewById(R.id.tv_content_po));
                holder.wsText = ((TextView)convertView.findViewById(R.id.tv_content_ws));
                holder.ketoneText = ((TextView)convertView.findViewById(R.id.tv_content_ketone));
                holder.otherText = ((TextView)convertView.findViewById(R.id.tv_content_other));
                holder.nurseText = ((TextView)convertView.findViewById(R.id.tv_content_nurse));
                holder.borderView = convertView.findViewById(R.id.border_bottom);
                // Keep the row and its children from taking focus
                disableFocus((ViewGroup) convertView);
                convertView.setFocusable(false);
                convertView.setFocusableInTouchMode(false);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // selectedPosition is set by RecordItemClickListener; -1 matches no position, so every
            // row is white.
            convertView.setBackgroundColor(getResources().getColor(position == selectedPosition
                    ? R.color.listitem_selected
                    : android.R.color.white));
            holder.row.setVisibility(View.VISIBLE);
            holder.borderView.setVisibility(View.VISIBLE);
            // Filled and blank rows get the same height so the grid stays even.
            ViewGroup.LayoutParams params = holder.container.getLayoutParams();
            params.height = rowHeight;
            holder.container.setLayoutParams(params);
            // Positions inside records show data; the rest are cleared in the else branch.
            if (position < records.size()) {
                MeterRecord record = records.get(position);
                // countA is what RecordItemClickListener passes to the remove dialog as the
                // measure id.
                holder.recordId = record.countA;
                // The first column is the 1-based row number, not countA; ResultRow.measureId and
                // showOtherContent both parse this number back.
                holder.idText.setText(String.valueOf(position + 1));
                Calendar dt = Calendar.getInstance();
                dt.setTimeInMillis(record.stampB);
                holder.dateText.setText(DateUtils.getDateString(getActivity(), locale, dt.getTime(),true, false));
                holder.patientIdText.setText(record.textM);
                holder.nurseText.setText(record.textL);
                // The blood pressure cell is filled only when measureP is non-zero. The next two
                // values are added after it through ValueHelper.startBuilder with "/" as the
                // separator, and measureR is cut to an int (72.6 becomes 72).
                String bp = formatValue(MeasureType.BP, record.measureP);
                if(!TextUtils.isEmpty(bp)) {
                    bp =  ValueHelper.startBuilder(bp, "/")
                            .append(formatValue(MeasureType.BP, record.measureQ))
                            .toString();
                    bp = ValueHelper.startBuilder(bp, "/")
                            .append((int)record.measureR).toString();
                    holder.bpText.setText(bp);
                }
                else
                    holder.bpText.setText("");
                String bg = formatValue(MeasureType.BG, record.measureU);
                if(!TextUtils.isEmpty(bg))
                    holder.bgText.setText(bg);
                else
                    holder.bgText.setText("");
                // bg is reused as a scratch string for each remaining single-value column; a zero
                // value leaves the cell empty.
                bg = formatValue(MeasureType.Ear, record.amountf);
                if(!TextUtils.isEmpty(bg)){
                    holder.tmText.setText(bg);
                }
                else
                    holder.tmText.setText("");

                bg = formatValue(MeasureType.SpO2, record.amountk);
                if(!TextUtils.isEmpty(bg))
                    holder.poText.setText(bg);
                else
                    holder.poText.setText("");
                bg =  formatValue(MeasureType.BodyWeight, record.amounta);
                if(!TextUtils.isEmpty(bg))
                    holder.wsText.setText(bg);
                else
                    holder.wsText.setText("");
                bg = formatValue(MeasureType.KT, record.amountp);
                if(!TextUtils.isEmpty(bg))
                    holder.ketoneText.setText(bg);
                else
                    holder.ketoneText.setText("");
                // The last column shows "..." when any of these seven hematocrit, hemoglobin,
                // cholesterol or uric acid fields is non-zero.
                if (!TextUtils.isEmpty(formatValue(MeasureType.HEMATOCRIT, record.measureY))
                        || !TextUtils.isEmpty(formatValue(MeasureType.HEMATOCRIT, record.amountu))
                        || !TextUtils.isEmpty(formatValue(MeasureType.HB, record.measureZ))
                        || !TextUtils.isEmpty(formatValue(MeasureType.HB, record.amountz))
                        || !TextUtils.isEmpty(formatValue(MeasureType.HB, record.amountA))
                        || !TextUtils.isEmpty(formatValue(MeasureType.CHOL, record.amountF))
                        || !TextUtils.isEmpty(formatValue(MeasureType.UA, record.amountK))) {
                    holder.otherText.setText("...");
                    // The listener stays on a recycled view even after its text is cleared, and
                    // the tv_content_other case in cellClickListener does nothing for empty text.
                    holder.otherText.setOnClickListener(cellClickListener);
                    // Use the first positive hematocrit / hemoglobin value
                    double hct = record.measureY;
                    // !(x > 0.0) also treats negatives and NaN as missing. Example: measureY 0 and
                    // amountu 41 give hct 41.
                    if (!(hct > 0.0))
                        hct = record.amountu;

                    // Hemoglobin takes the first positive of measureZ, amountz and amountA, in
                    // that order.
                    double hemoglobin = record.measureZ;
                    if (!(hemoglobin > 0.0)) {
                        hemoglobin = record.amountz;
                        if (!(hemoglobin > 0.0))
                            hemoglobin = record.amountA;
                    }

                    // An entry is added each time the row is bound, so one row number can gather
                    // several entries; showOtherContent applies each match in turn, so the last
                    // one added is what shows.
                    ResultRow row = new ResultRow();
                    // Links to the displayed row number set just above, not to the record's
                    // countA.
                    row.measureId = Integer.parseInt(holder.idText.getText().toString());
                    row.hematocrit = formatValue(MeasureType.HEMATOCRIT, hct);
                    row.hemoglobin = formatValue(MeasureType.HB, hemoglobin);
                    row.cholesterol = formatValue(MeasureType.CHOL, record.amountF);
                    row.uricAcid = formatValue(MeasureType.UA, record.amountK);
                    detailRows.add(row);
                } else
                    holder.otherText.setText("");
            } else {
                // Blank filler rows clear every text so a recycled view shows none of its previous
                // record.
                holder.idText.setText("");
                holder.dateText.setText("");
                holder.patientIdText.setText("");
                holder.bpText.setText("");
                holder.bgText.setText("");
                holder.tmText.setText("");
                holder.poText.setText("");
                holder.wsText.setText("");
                holder.nurseText.setText("");
                holder.ketoneText.setText("");
                holder.otherText.setText("");
            }
            return convertView;
        }

        public final String formatValue(MeasureType type, double value){
            // A zero value means no reading and renders as an empty cell; any other value goes to
            // the fragment's formatter.
            return value != 0 ? RecordFragment.this.formatValue(type, value) : "";
        }

        /**
         * Recurses through nested groups and switches focus off on leaf views only; the groups
         * keep their own settings, and getView handles the row view itself.
         */
        public final void disableFocus(ViewGroup container){
            int count = container.getChildCount();
            for (int i = 0; i < count; i++){
                View view = container.getChildAt(i);
                if (view instanceof ViewGroup){
                    disableFocus((ViewGroup)view);
                } else {
                    view.setFocusable(false);
                    view.setFocusableInTouchMode(false);
                }
            }
        }

        /**
         * sortRecords already notifies when it sorts, so the explicit notify here covers only the
         * unsorted case.
         */
        public void setRecords(List<MeterRecord> records) {
            this.records = records;
            if (!sortRecords())
                notifyDataSetChanged();
        }

        /**
         * Sorts in place by comparing orderByValue with the localized time and patient_id strings;
         * any other non-empty value sorts by nurse. It returns false, changing nothing, for 0 or 1
         * record or when orderByValue is null or empty, as on the first onStart.
         */
        public boolean sortRecords() {
            if (records.size() > 1 && !TextUtils.isEmpty(orderByValue)) {
                if (getString(R.string.time).equals(orderByValue))
                    Collections.sort(records, timeComparator);
                else if(getString(R.string.patient_id).equals(orderByValue))
                    Collections.sort(records, patientIdComparator);
                else
                    Collections.sort(records, nurseComparator);
                notifyDataSetChanged();
                return true;
            }
            return false;
        }
    }

    /**
     * Formatted lab values behind one row's "..." cell, keyed by the row's displayed number.
     */
    public static class ResultRow {
        public int measureId;
        public String hematocrit;
        public String hemoglobin;
        public String cholesterol;
        public String uricAcid;
    }

    /**
     * Cached child views of one row, kept as the row view's tag; recordId is its only data field.
     */
    public class ViewHolder {
        public LinearLayout container;
        public TableRow row;
        public TextView idText;
        public TextView dateText;
        public TextView patientIdText;
        public TextView bpText;
        public TextView bgText;
        public TextView tmText;
        public TextView poText;
        public TextView wsText;
        public TextView ketoneText;
        public TextView otherText;
        public TextView nurseText;
        public View borderView;
        public int recordId;
    }

    public static final int[] filterIds = new int[] {R.id.iv_all, R.id.iv_uploaded, R.id.iv_not_upload,
            R.id.list_orderby, R.id.btn_remove, R.id.btn_upload};
    /**
     * One handler for the filter icons, labels and counts, the remove and upload buttons, and each
     * row's extra-values cell, chosen by view id.
     */
    public View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.iv_all:
                case R.id.tv_all:
                case R.id.tv_all_cnt:
                    showAllRecords();
                    break;
                case R.id.iv_uploaded:
                case R.id.tv_uploaded:
                case R.id.tv_uploaded_cnt:
                    showUploadedRecords();
                    break;
                case R.id.iv_not_upload:
                case R.id.tv_not_upload:
                case R.id.tv_not_upload_cnt:
                    showNotUploadedRecords();
                    break;
                case R.id.btn_remove:
                    // Remove asks for confirmation only when the shown list has records. The
                    // message follows filterMode, and the null arg gives cancel/yes buttons whose
                    // yes deletes by that same mode.
                    int count = adapter.records != null ? adapter.records.size() : 0;
                    if (count > 0) {
                        String message = getString(R.string.del_all_records);
                        if (filterMode == 1)
                            message = getString(R.string.del_uploaded_records);
                        else if (filterMode == 2)
                            message = getString(R.string.del_not_uploaded_records);
                        showDialog(TDLinkEnum.LeavePageState.Back, message, null);
                    }
                    break;
                case R.id.btn_upload:
                    // Upload checks pendingRecords, not the shown list. With nothing pending, the
                    // -2 arg shows a dialog without button texts that closes after one second.
                    if (pendingRecords.size() > 0) {
                        RecordFragment.this.upload();
                        break;
                    }
                    showDialog(TDLinkEnum.LeavePageState.Back, getString(R.string.upload_message_no_record_to_upload), -2);
                    break;
                case R.id.tv_content_other:
                    // trim() makes a whitespace-only cell count as empty, so the popup opens only
                    // for rows showing "...".
                    String content = ((TextView)view).getText().toString().trim();
                    if (content.length() > 0)
                        showOtherContent(view);
                    break;
            }
        }
    };

    /**
     * Runs its checks in order: network, then a non-blank TELEHEALTH_URL, then records for
     * demoMode in the DAO, then the URL pattern. The first failure sets the result. Only
     * InvalidURL and UnknownURL set a message; every other result, NoError included, opens
     * UploadActivity.
     */
    private void upload() {
        String url = BluetoothHelper.getPreference(getActivity(),"TELEHEALTH_URL", "").toString();
        TDLinkEnum.UploadParamErrorCode result = TDLinkEnum.UploadParamErrorCode.NoError;
        if (!BluetoothHelper.isNetworkConnected(getActivity()))
            result = TDLinkEnum.UploadParamErrorCode.NoInternet;
        else if (TextUtils.isEmpty(url.trim()))
            result = TDLinkEnum.UploadParamErrorCode.UnknownURL;
        else if (recordRepository.recordDao.queryRecords(demoMode).size() == 0) {
            result = TDLinkEnum.UploadParamErrorCode.NoUploadRecord;
        }else {
            boolean valid = url.length() != 0 && Patterns.WEB_URL.matcher(url).matches();
            if (!valid)
                result = TDLinkEnum.UploadParamErrorCode.InvalidURL;
        }
        // LAST_UPLOAD_TIME is reset to 0 for every result except NoUploadRecord, and written only
        // when it is not already 0.
        if(result != TDLinkEnum.UploadParamErrorCode.NoUploadRecord)
        {
            if (Long.valueOf(BluetoothHelper.getPreference(getActivity(),
                    "LAST_UPLOAD_TIME", 0L).toString()) != 0) {
                //Reset upload time flags
                BluetoothHelper.putPreference(getActivity(), "LAST_UPLOAD_TIME", 0L);
            }
        }
        String message = "";
        switch (result) {
            case InvalidURL:
                //Failed (url is invalid & not empty)
                message = getActivity().getString(R.string.upload_message_url_error);
                break;
            case UnknownURL:
                //Failed (url is unknown)
                message = getActivity().getString(R.string.upload_message_url_is_empty);
                break;
        }
        if (TextUtils.isEmpty(message)) {
            Intent intent = new Intent(getActivity(), UploadActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            getActivity().startActivity(intent);
        } else {
            //reset time & mark the URL as failed
            BluetoothHelper.putPreference(getActivity(),
                    "LAST_UPLOAD_TIME", 0L);
            BluetoothHelper.putPreference(getActivity(),
                    "URL_FAILED", true);
            // A -1 arg makes showDialog build a dialog without button texts and dismiss it after
            // one second.
            showDialog(TDLinkEnum.LeavePageState.Back, message, -1);
        }
    }

    /**
     * Highlighted row position, or -1 for none; onStart resets it.
     */
    public int selectedPosition;
    public RecordAdapter adapter;
    public PopupWindow contentPopup;
    /**
     * 0 all, 1 uploaded, 2 not uploaded. It also picks which records a confirmed delete removes.
     */
    public int filterMode;
    /**
     * Sorts only when the picked text differs from orderByValue, so picking the current entry just
     * rewrites the button text.
     */
    public OrderByWheelButton.OnResultListener orderByListener = new OrderByWheelButton.OnResultListener() {
        @Override
        public void onSelected(OrderByWheelButton wheel, String newValue) {
            if (wheel != null && newValue != null) {
                orderByButton.setText(newValue);
                // Sort the records
                if (!orderByValue.equals(newValue)) {
                    orderByValue = newValue;
                    adapter.sortRecords();
                }
            }
        }
        @Override
        public void onOpen(OrderByWheelButton wheel) {
            // Passes the current button text to setValue each time the wheel opens.
            orderByButton.setValue(orderByButton.getText().toString());
        }
    };
    public AdapterView.OnItemClickListener itemClickListener = new RecordItemClickListener(this);
    /**
     * A pixel height per row computed in onCreateView; it becomes the adapter's rowHeight and is
     * also subtracted from the popup's y offset.
     */
    public int visibleRowCount;
    /**
     * Ascending by stampB, so the oldest record comes first.
     */
    public Comparator<MeterRecord> timeComparator = new Comparator<MeterRecord>() {
        @Override
        public int compare(MeterRecord m1, MeterRecord m2) {
            if (m1.stampB > m2.stampB)
                return 1;
            if (m1.stampB < m2.stampB)
                return -1;
            return 0;
        }
    };
    /**
     * String.compareTo is case-sensitive and character by character, so "P10" sorts before "P9".
     */
    public Comparator<MeterRecord> patientIdComparator = new Comparator<MeterRecord>() {
        @Override
        public int compare(MeterRecord m1, MeterRecord m2) {
            return m1.textM.compareTo(m2.textM);
        }
    };
    public Comparator<MeterRecord> nurseComparator = new Comparator<MeterRecord>() {
        @Override
        public int compare(MeterRecord m1, MeterRecord m2) {
            return m1.textL.compareTo(m2.textL);
        }
    };
    public TableRow headerRow;
    public OrderByWheelButton orderByButton;
    public TextView allLabel;
    public TextView allCount;
    public TextView uploadedLabel;
    public TextView uploadedCount;
    public TextView notUploadedLabel;
    public TextView notUploadedCount;
    public ImageView allIcon;
    public ImageView uploadedIcon;
    public ImageView notUploadedIcon;

    public ImageView removeButton;
    public ImageView uploadButton;
    public ListView recordList;
    /**
     * Filled by RecordAdapter.getView and searched by showOtherContent.
     */
    public List<ResultRow> detailRows = new ArrayList<ResultRow>();
    /**
     * The localized text of the active sort order; null before the first onStart.
     */
    public String orderByValue;

    /**
     * The latest dialog from showDialog. The delayed dismiss runnables and onStop read this field
     * when they run, so they act on whichever dialog is current then.
     */
    public SaveAndExitDialogFragment confirmDialog;
    public boolean pendingExit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Finds the tapped cell's row through its parent and parses the row number from tv_content_id.
     * It copies the matching detailRows values into the popup, then shows the popup anchored to
     * the cell.
     */
    private void showOtherContent(View sender) {
        this.contentPopup = new PopupWindow(requireContext());
        LayoutInflater inflater = getLayoutInflater();
        View itemView = inflater.inflate(R.layout.popup_other_content, null);
        View rowView = (View)sender.getParent();
        TextView idText = (TextView)rowView.findViewById(R.id.tv_content_id);
        int measureId = Integer.parseInt(idText.getText().toString());

        TextView hematocrit = (TextView)itemView.findViewById(R.id.tv_content_hct);
        TextView hemoglobin = (TextView)itemView.findViewById(R.id.tv_content_hb);
        TextView cholesterol = (TextView)itemView.findViewById(R.id.tv_content_chol);
        TextView uricAcid = (TextView)itemView.findViewById(R.id.tv_content_ua);

        // Search for the row
        for (ResultRow row : detailRows) {
            if (row.measureId == measureId) {
                hematocrit.setText(row.hematocrit);
                hemoglobin.setText(row.hemoglobin);
                cholesterol.setText(row.cholesterol);
                uricAcid.setText(row.uricAcid);
            }
        }

        contentPopup.setContentView(itemView);
        // -2 is the WRAP_CONTENT constant, so the popup sizes to its content.
        contentPopup.setHeight(-2);
        contentPopup.setWidth(-2);
        contentPopup.setOutsideTouchable(true);
        contentPopup.setFocusable(true);
        contentPopup.setBackgroundDrawable(null);
        // Shifts the popup left by the cell width and up by the cell height plus visibleRowCount.
        // Example: a 60x40 cell with visibleRowCount 50 gives offsets (-60, -90).
        int offsetX = -sender.getWidth();
        int offsetY = (-sender.getHeight() - visibleRowCount);
        contentPopup.showAsDropDown(sender, offsetX, offsetY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_item_detail_record, container, false);
        //Init controls
        this.headerRow = (TableRow)rootView.findViewById(R.id.row_title);
        this.orderByButton = ((OrderByWheelButton)rootView.findViewById(R.id.list_orderby));
        this.allLabel = ((TextView)rootView.findViewById(R.id.tv_all));
        this.allCount = (TextView)rootView.findViewById(R.id.tv_all_cnt);
        this.uploadedLabel = ((TextView)rootView.findViewById(R.id.tv_uploaded));
        this.uploadedCount = (TextView)rootView.findViewById(R.id.tv_uploaded_cnt);
        this.notUploadedLabel = ((TextView)rootView.findViewById(R.id.tv_not_upload));
        this.notUploadedCount = (TextView)rootView.findViewById(R.id.tv_not_upload_cnt);
        this.allIcon = ((ImageView)rootView.findViewById(R.id.iv_all));
        this.uploadedIcon = (ImageView)rootView.findViewById(R.id.iv_uploaded);
        this.notUploadedIcon = (ImageView)rootView.findViewById(R.id.iv_not_upload);

        this.removeButton = ((ImageView)rootView.findViewById(R.id.btn_remove));
        this.uploadButton = (ImageView)rootView.findViewById(R.id.btn_upload);
        this.recordList = ((ListView)rootView.findViewById(R.id.lv_record_list));

        this.allIcon.setOnClickListener(this.cellClickListener);
        this.uploadedIcon.setOnClickListener(this.cellClickListener);
        this.notUploadedIcon.setOnClickListener(this.cellClickListener);
        this.allLabel.setOnClickListener(this.cellClickListener);
        this.allCount.setOnClickListener(this.cellClickListener);
        this.uploadedLabel.setOnClickListener(this.cellClickListener);
        this.uploadedCount.setOnClickListener(this.cellClickListener);
        this.notUploadedLabel.setOnClickListener(this.cellClickListener);
        this.notUploadedCount.setOnClickListener(this.cellClickListener);
        this.removeButton.setOnClickListener(this.cellClickListener);
        this.uploadButton.setOnClickListener(this.cellClickListener);
        this.orderByButton.setOnResultListener(this.orderByListener);
        this.recordList.setOnItemClickListener(this.itemClickListener);

        // The same tag string RecordAdapter.getCount reads; parsing fails if the tag is not
        // numeric.
        final int rowCount = Integer.valueOf(this.recordList.getTag().toString());

        final HashMap<String, Integer> screenSize = GuiUtils.getScreenResolution(getActivity());

        //Args in gui
        int decorationHeight = Math.round(GuiUtils.convertTypeValueToPixel(getActivity(), 0.5f, 1)) * rowCount;
        int captionHeight = Math.round(GuiUtils.convertTypeValueToPixel(getActivity(), 32f, 1));
        int listTopPadding = Math.round(GuiUtils.convertTypeValueToPixel(getActivity(), rowCount == 7 ? 35f : 45f, 1));
        int filterHeight = Math.round(GuiUtils.convertTypeValueToPixel(getActivity(), 25f, 1));
        int defaultRowHeight = Math.round(GuiUtils.convertTypeValueToPixel(getActivity(), rowCount == 7 ? 35f : 45f, 1));
        int listBottomPadding = Math.round(GuiUtils.convertTypeValueToPixel(getActivity(), rowCount == 7 ? 35f : 45f, 1));
        RelativeLayout recordListRoot = (RelativeLayout) rootView.findViewById(R.id.record_list_root);
        int recordListTopPadding = recordListRoot.getPaddingTop();
        int recordListBottomPadding = recordListRoot.getPaddingBottom();
        ListView recordListView = (ListView) rootView.findViewById(R.id.lv_record_list);
        int decorationTopPadding = recordListView.getPaddingTop();
        int decorationBottomPadding = recordListView.getPaddingBottom();
        recordListView.setHorizontalScrollBarEnabled(true);
        recordListView.setVerticalScrollBarEnabled(true);

        int screenHeight = screenSize.get("SCREEN_HEIGHT");
        // All operands are ints, so the division truncates before Math.floor sees it. Example with
        // pixel values: 1200 − 32 − 45 − 45 − 0 − 0 − 0 − 0 − 45 − 25 − 10 = 998, and 998 / 10 =
        // 99.
        this.visibleRowCount = (int)Math.floor((screenHeight - captionHeight - listTopPadding - listBottomPadding - recordListTopPadding - recordListBottomPadding - decorationTopPadding - decorationBottomPadding - defaultRowHeight - filterHeight - decorationHeight) / rowCount); // remaining screen height divided by the number of rows
        // Starts on not-uploaded. The show methods restyle only on a change of mode, so the first
        // onStart() leaves the filter controls as the layout draws them.
        this.filterMode = 2;
        return rootView;
    }

    /**
     * Rebuilds the adapter, reapplies the current filter and the stored sort order, disconnects
     * meters and may ask for location permission. onStop() saves the order and reconnects meters, so
     * the two stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        //Reset all of selected rows
        this.selectedPosition = -1;
        this.adapter = null;
        // Counts are taken from the three inherited lists at this moment; after a delete they
        // refresh because showDialog re-runs onStart.
        this.allCount.setText(ValueHelper.newBuilder("(").append(String.valueOf(summaryRecords.size())).append(")").toString());
        this.uploadedCount.setText(ValueHelper.newBuilder("(").append(String.valueOf(archivedRecords.size())).append(")").toString());
        this.notUploadedCount.setText(ValueHelper.newBuilder("(").append(String.valueOf(pendingRecords.size())).append(")").toString());
        this.recordList.setItemsCanFocus(false);
        // A new adapter is built on every start, so selection and sort state from the old one are
        // dropped.
        this.adapter = new RecordAdapter(getActivity(), visibleRowCount);
        this.recordList.setAdapter(adapter);
        // filterMode survives between starts, so the filter the user chose comes back; 2 and any
        // unknown value go to not uploaded.
        switch (this.filterMode){
            case 0:
                this.showAllRecords();
                break;
            case 1:
                this.showUploadedRecords();
                break;
            default:
                this.showNotUploadedRecords();
                break;
        }
        // The show methods above sorted by the previous orderByValue (null on the first start).
        // Clearing it makes the stored order apply below even when it is unchanged.
        this.orderByValue = "";
        if (BluetoothHelper.hasPreference(getActivity(), "RECORD_ORDER_BY")) {
            // The stored value is an index into R.array.order_by, written by onStop().
            int selectedIndex = Integer.valueOf(BluetoothHelper.getPreference(getActivity(),
                    "RECORD_ORDER_BY", 0).toString());
            List<String> orderedList = new ArrayList<String>(Arrays.<String>asList(getResources().getStringArray(R.array.order_by)));
            this.orderByButton.setText(orderedList.get(selectedIndex));
        } else {
            this.orderByButton.setText(R.string.time);
        }
        String newValue = this.orderByButton.getText().toString();
        if (!orderByValue.equals(newValue)) {
            orderByValue = newValue;
            //Sort the records
            adapter.sortRecords();
        }

        // Posted so it runs after layout, when the header cells have measured widths. Each cell is
        // then pinned to that width and the field height. Skipped if getActivity() returns null by then.
        headerRow.post(new Runnable() {
            @Override
            public void run() {
                //Auto re-size the header rows
                for (int i = 0; i < headerRow.getChildCount(); i++) {
                    if (getActivity() != null) {
                        headerRow.getChildAt(i).setLayoutParams(
                                new TableRow.LayoutParams(headerRow.getChildAt(i).getMeasuredWidth(),
                                        (int)getActivity().getResources().getDimension(R.dimen.fragment_item_detail_record_field_height)));
                    }
                }

            }
        });

        // Meters are disconnected while this screen is shown; onStop reconnects them.
        if (((ItemListActivity)getActivity()).meterService != null) {
            ((ItemListActivity)getActivity()).meterService.disconnectMeters();
        }

        // Prompt location permission
        if (Build.VERSION.SDK_INT >= 23 && ((ItemListActivity)getActivity()).permissionState == 0) {
            ((ItemListActivity)getActivity()).permissionState = !((ItemListActivity)getActivity()).hasRequiredPermissions() ? 1 : 2;
            if (((ItemListActivity)getActivity()).permissionState == 1)
                ((ItemListActivity)getActivity()).requestRequiredPermissions();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MonitorMeterConnectionService.autoConnectDisabled = false;
        List<String> orderedList = new ArrayList<String>(Arrays.<String>asList(getResources().getStringArray(R.array.order_by)));
        // The button text must be an entry of R.array.order_by. Otherwise indexOf stores -1, which
        // onStart() would pass to get().
        int selectedIndex = orderedList.indexOf(this.orderByButton.getText().toString());
        // Stores an index, not the localized text, so onStart can read it back from
        // R.array.order_by.
        BluetoothHelper.putPreference(getActivity(), "RECORD_ORDER_BY", selectedIndex);
        if (this.orderByButton != null && this.orderByButton.wheelDialog != null)
            this.orderByButton.wheelDialog.dismiss();
        //Dismiss the confirm dialog
        if (ImportActivity.importing) {
            if (this.confirmDialog != null)
                this.confirmDialog.dismiss();
            if (this.contentPopup != null)
                this.contentPopup.dismiss();
        }

        // Pairs with disconnectMeters in onStart().
        if (((ItemListActivity)getActivity()).meterService != null) {
            ((ItemListActivity)getActivity()).meterService.connectMeters();
        }
    }

    //Show all records
    public final void showAllRecords() {
        // Restyles the filter controls only when the mode changes, but always hands the list to
        // the adapter. A repeated call therefore still re-sorts and redraws.
        if (this.filterMode != 0) {
            this.filterMode = 0;
            this.allIcon.setImageResource(R.drawable.selected); //CheckImage
            this.allLabel.setTextColor(getResources().getColor(R.color.sort_not_uploaded));
            this.allCount.setTextColor(getResources().getColor(R.color.sort_not_uploaded));
            this.uploadedIcon.setImageResource(R.drawable.select); //UncheckImage
            this.uploadedLabel.setTextColor(getResources().getColor(android.R.color.black));
            this.uploadedCount.setTextColor(getResources().getColor(android.R.color.black));
            this.notUploadedIcon.setImageResource(R.drawable.select); //UncheckImage
            this.notUploadedLabel.setTextColor(getResources().getColor(android.R.color.black));
            this.notUploadedCount.setTextColor(getResources().getColor(android.R.color.black));
        }
        this.adapter.setRecords(summaryRecords);
    }

    //Show all records that had been uploaded.
    public final void showUploadedRecords() {
        // Same pattern as showAllRecords, for archivedRecords and mode 1.
        if (this.filterMode != 1) {
            this.filterMode = 1;
            this.allIcon.setImageResource(R.drawable.select); //UncheckImage
            this.allLabel.setTextColor(getResources().getColor(android.R.color.black));
            this.allCount.setTextColor(getResources().getColor(android.R.color.black));
            this.uploadedIcon.setImageResource(R.drawable.selected); //CheckImage
            this.uploadedLabel.setTextColor(getResources().getColor(R.color.sort_not_uploaded));
            this.uploadedCount.setTextColor(getResources().getColor(R.color.sort_not_uploaded));
            this.notUploadedIcon.setImageResource(R.drawable.select); //UncheckImage
            this.notUploadedLabel.setTextColor(getResources().getColor(android.R.color.black));
            this.notUploadedCount.setTextColor(getResources().getColor(android.R.color.black));
        }
        this.adapter.setRecords(archivedRecords);
    }

    //Show all records that had not been uploaded.
    public final void showNotUploadedRecords() {
        // Same pattern as showAllRecords, for pendingRecords and mode 2.
        if (this.filterMode != 2) {
            this.filterMode = 2;
            this.allIcon.setImageResource(R.drawable.select); //UncheckImage
            this.allLabel.setTextColor(getResources().getColor(android.R.color.black));
            this.allCount.setTextColor(getResources().getColor(android.R.color.black));
            this.uploadedIcon.setImageResource(R.drawable.select); //UncheckImage
            this.uploadedLabel.setTextColor(getResources().getColor(android.R.color.black));
            this.uploadedCount.setTextColor(getResources().getColor(android.R.color.black));
            this.notUploadedIcon.setImageResource(R.drawable.selected); //CheckImage
            this.notUploadedLabel.setTextColor(getResources().getColor(R.color.sort_not_uploaded));
            this.notUploadedCount.setTextColor(getResources().getColor(R.color.sort_not_uploaded));
        }
        this.adapter.setRecords(pendingRecords);
    }

    /**
     * arg picks the dialog kind. An Integer -1 (success) or -2 (show) gives empty button texts and
     * a dismiss one second later; anything else, null included, gives cancel and yes. With the Tab
     * style, arg must be non-null and numeric, because case 0 parses it.
     */
    public final void showDialog(final TDLinkEnum.LeavePageState style, String message, Object arg) {
        // The class check means only a boxed Integer counts; a Long -1 falls through to the
        // cancel/yes dialog.
        final boolean success = arg != null && arg.getClass().equals(Integer.class) && Integer.valueOf(arg.toString()) == -1;
        final boolean show = arg != null && arg.getClass().equals(Integer.class) && Integer.valueOf(arg.toString()) == -2;
        String btnNo = "";
        String btnYes = "";
        if (!success) {
            if (!show) {
                btnNo = getString(R.string.cancel);
                btnYes = getString(R.string.yes);
            }
            else {
                Handler handler = new Handler();

                // Reads confirmDialog when it runs, one second later, and ignores any exception
                // from dismiss.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (confirmDialog != null)
                                confirmDialog.dismiss();
                        } catch (Exception ex) {

                        }
                    }
                }, 1000);
            }
        }
        else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (confirmDialog != null)
                            confirmDialog.dismiss();
                    } catch (Exception ex) {

                    }
                }
            }, 1000);
        }
        // Replaces the field; a previous dialog is not dismissed here.
        this.confirmDialog = SaveAndExitDialogFragment.newInstance(message, btnNo, btnYes, "");

        this.confirmDialog.callback = new SaveAndExitDialogFragment.ButtonClickCallback() {
            @Override
            public void onButtonClick(Dialog dialog, Button button) {
                // Tag 0 runs the cancel path and tag 1 the delete path.
                switch (Integer.valueOf(button.getTag().toString())) {
                    case 0:
                        pendingExit= false;
                        if (style == TDLinkEnum.LeavePageState.Tab)
                            ((ItemListActivity)getActivity()).onMeasureResult(Integer.valueOf(arg.toString()), false);
                        else if (success) {
                            ((ItemListActivity) getActivity()).onTabSelected(2);
                            ((ItemListActivity)getActivity()).onMeasureResult(2, false);
                        }
                        break;
                    case 1:
                        pendingExit = false;
                        // Mode 0 deletes every record whose isdemo column matches demoMode; mode 1
                        // passes true to deleteRecords, and any other mode passes false.
                        switch (filterMode) {
                            case 1:
                                recordRepository.recordDao.deleteRecords(demoMode, true);
                                break;
                            case 0:
                                HashMap<String, String> where = new HashMap<String, String>();
                                where.put("isdemo", demoMode ? "1" : "0");
                                recordRepository.recordDao.delete(where);
                                break;
                            default:
                                recordRepository.recordDao.deleteRecords(demoMode, false);
                                break;
                        }
                        // Re-runs onStart() to rebuild the adapter, counts and sort after the delete.
                        RecordFragment.this.onStart();
                        // In the Tab style the activity is also told with -1 and true after the
                        // delete.
                        if (style == TDLinkEnum.LeavePageState.Tab)
                            ((ItemListActivity)getActivity()).onMeasureResult(-1, true);
                        break;
                }
            }
        };
        this.confirmDialog.show(getChildFragmentManager(), "SavedAndExitFragment");
    }
}
