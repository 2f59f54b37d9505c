/*
 * Shows a dialog that lists patient records read from a JSON string in the fragment arguments. The
 * user can filter the list by typing and sort it by the ID or name column, and the tapped row is
 * reported to a listener, or null is reported when the dialog is cancelled. onStart parses the
 * arguments, drops cases whose status is not 0, and hands the array to RecordAdapter, which keeps
 * the full array and a separate display array. Each keystroke moves a debounce timestamp read by a
 * background SearchThread; once typing pauses for about a second, it posts to SearchHandler, which
 * runs the adapter's Filter on the main thread. The listener must be set before a row is tapped or
 * the dialog is cancelled, because both paths call it directly.
 */
package app.dialogs.patient;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.widget.edittext.AEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record JSON is read from the argument key PatientListDialogFragmentReData, and results go
 * out through OnPatientSelectedListener.
 */
public class PatientListDialogFragment extends DialogFragment {

    // Interface
    public interface OnPatientSelectedListener {
        /**
         * patient holds the keys pid, name, gender, birthday and avatar for a tapped row, and is
         * null when the dialog is cancelled.
         */
        void onPatientSelected(PatientListDialogFragment dialog, HashMap<String, String> patient);
    }

    // Variable
    public AEditText searchEditText; // process when text changes
    public TextView patientIdView;   // used to sort by patient ID
    public TextView nameView;        // used to sort by name
    public ListView recordList;
    public RecordAdapter adapter;

    /**
     * Sort state for each column: 0 is unsorted, 1 ascending and 2 descending, advanced by
     * toggleSort. Only one column is sorted at a time, so clicking one column resets the other to
     * 0.
     */
    public int patientIdSortOrder = 0;
    public int nameSortOrder = 0;

    // Variable: ref
    public OnPatientSelectedListener listener;

    // Thread and UI handler
    public SearchThread searchThread;
    /**
     * Both fields are null while no search is pending. onTextChanged creates them together and
     * SearchHandler clears them when the search fires.
     */
    public SearchHandler searchHandler;

    /**
     * handle the search text event
     */
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The first keystroke starts a new debounce thread. Later keystrokes only move
            // lastTypedTime forward, so the running thread keeps waiting until typing has paused
            // for a second.
            if (searchThread == null) {
                searchThread = new SearchThread();
                searchHandler = new SearchHandler(PatientListDialogFragment.this);
                // This is set before start() so the thread's first elapsed check measures from
                // this keystroke and not from 0.
                searchThread.lastTypedTime = System.currentTimeMillis();
                searchThread.start();
            } else {
                searchThread.lastTypedTime = System.currentTimeMillis();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Click to sort the list and refresh list content
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Sorting one column resets the other column's icon and state, since sortRecords
            // orders the whole display array by a single key.
            switch (view.getId()) {
                case R.id.tv_name:
                    // translateKey turns the logical key into the field name used by the loaded
                    // data format.
                    nameSortOrder = toggleSort(PatientListDialogFragment.this, adapter.translateKey("PName"), nameView, nameSortOrder);
                    patientIdView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort, 0);
                    patientIdSortOrder = 0;
                    break;
                case R.id.tv_patient_id:
                    patientIdSortOrder = toggleSort(PatientListDialogFragment.this, adapter.translateKey("PID"), patientIdView, patientIdSortOrder);
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort, 0);
                    nameSortOrder = 0;
                    break;
            }
        }
    };

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // This guards against a position at or past the adapter's current count.
            if (i < adapterView.getCount()) {
                String pid, name, gender, birthday;

                // Values are read back from the row's visible TextViews, so name is the composed
                // full name and gender is the localized label as shown, not the raw JSON values.
                pid = ((RecordViewHolder)view.getTag()).pidView.getText().toString();
                name = ((RecordViewHolder)view.getTag()).nameView.getText().toString();
                gender = ((RecordViewHolder)view.getTag()).genderView.getText().toString();
                birthday = ((RecordViewHolder)view.getTag()).birthdayView.getText().toString();

                String avatar = "";
                // The avatar is not shown in the row, so it is read from displayData at the same
                // position. PAvatar passes through translateKey unchanged in both formats, and a
                // missing field leaves the avatar empty.
                try {
                    avatar = adapter.displayData.getJSONObject(i).getString(adapter.translateKey("PAvatar"));
                } catch (JSONException ise) {
                    // leave the avatar empty
                }

                HashMap<String, String> patient = new HashMap<>();
                patient.put("pid", pid);
                patient.put("name", name);
                patient.put("gender", gender);
                patient.put("birthday", birthday);
                patient.put("avatar", avatar);

                listener.onPatientSelected(PatientListDialogFragment.this, patient);
            }
        }
    };

    /**
     * Cycles the sort order of a column and updates its arrow icon.
     *
     * @return the new sort order
     */
    public static int toggleSort(PatientListDialogFragment fragment, String key, TextView view, int sortMode) {
        RecordAdapter adapter = fragment.adapter;
        int newSortOrder = 0;

        // Cycles 0 → 1 → 2 → 0. For example, a column at 1 is sorted descending, shows the down
        // arrow and returns 2. Any value other than 0 or 1 takes the reset branch.
        switch (sortMode) {
            case 0:
                // ascending
                adapter.sortRecords(key, 1);
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
                newSortOrder = 1;
                break;
            case 1:
                // descending
                adapter.sortRecords(key, 2);
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
                newSortOrder = 2;
                break;
            default:
                // back to the unsorted order
                adapter.sortRecords(key, 0);
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort, 0);
                newSortOrder = 0;
                break;
        }

        return newSortOrder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, so this call has to come before
        // setContentView.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.patient_list_dialog);
        // Color 0 is fully transparent, so only the inflated layout is drawn and not the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Throws if getDialog() is null. The views below are all looked up from it.
        Dialog dialog = Objects.requireNonNull(getDialog());

        searchEditText = dialog.findViewById(R.id.et_search);
        patientIdView = dialog.findViewById(R.id.tv_patient_id);
        nameView = dialog.findViewById(R.id.tv_name);
        recordList = dialog.findViewById(R.id.lv_record_list);

        searchEditText.addTextChangedListener(textWatcher);
        patientIdView.setOnClickListener(clickListener);
        nameView.setOnClickListener(clickListener);
        recordList.setOnItemClickListener(itemClickListener);


        recordList.setTextFilterEnabled(true);

        // Load the record data

        try {
            // Without arguments the adapter gets this empty array and the list shows no rows.
            JSONArray te = new JSONArray();
            if (getArguments() != null) {
                // The string must hold a JSON object. Its CaseData entry may be an array of cases
                // or a single case object.
                String rd = getArguments().getString("PatientListDialogFragmentReData");

                JSONObject rdJo = new JSONObject(rd);
                JSONArray rdJa = rdJo.optJSONArray("CaseData");
                // optJSONArray returns null when CaseData is missing or is not an array. In that
                // case a lone object is wrapped in a one-element array, and a missing value gives
                // an empty one.
                if (rdJa == null) {
                    JSONObject caseData = rdJo.optJSONObject("CaseData");    // only one patient
                    rdJa = new JSONArray();
                    if (caseData != null) {
                        rdJa.put(caseData);
                    }
                }

                // keep only the cases whose status is 0
                for (int i = 0; i < rdJa.length(); i++) {
                    try {
                        JSONObject caseIs = rdJa.getJSONObject(i);
                        String status = caseIs.getString("status");
                        if (status == null) {
                            break;
                        } else {
                            // A non-numeric status raises NumberFormatException, which is not a
                            // JSONException and so is not caught by the inner handler.
                            int statusCode = Integer.valueOf(status);
                            if (statusCode != 0) {
                                // Removing index i shifts the next entry into i, so i is
                                // decremented to examine it. For example, statuses [0, 2, 1]
                                // remove index 1 twice and leave only the first case.
                                rdJa.remove(i);
                                i--;
                            }
                        }
                    } catch (JSONException je2) {
                        // keep entries that cannot be read
                    }
                }

                te = rdJa;
            }

            // The adapter keeps this one array as both originalData and displayData. Sorting and
            // filtering later replace displayData with new arrays and leave originalData as
            // loaded.
            adapter = new RecordAdapter(getContext(), te);
            recordList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } catch (JSONException je) {
            // A malformed argument string is rethrown unchecked, so onStart fails instead of
            // showing an empty list.
            throw new RuntimeException(je);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling reports a null patient, so the caller can tell it apart from a selection.
        listener.onPatientSelected(this, null);
    }

    /**
     * Shows, sorts and filters the patient records in the ListView
     */
    public class RecordAdapter extends BaseAdapter implements Filterable {

        public LayoutInflater inflater;
        public Filter filter;
        /**
         * originalData is the unfiltered, unsorted array used by the filter and by a sort reset.
         * displayData is what getCount, getView and itemClickListener read, and sortRecords and
         * publishResults replace it.
         */
        public JSONArray originalData;
        public JSONArray displayData;

        public RecordAdapter(Context context, JSONArray patientArray) {
            super();
            inflater = LayoutInflater.from(context);
            originalData = displayData = patientArray;
        }

        public void sortRecords(final String key, final int mode) {
            // Mode 0 restores the loaded order by re-running the current search text over
            // originalData. The filter runs asynchronously, so until publishResults fires,
            // displayData holds the full array.
            if (mode == 0) {
                displayData = originalData;
                adapter.getFilter().filter(searchEditText.getText());

                return;
            }

            // Sorting works on a copy: entries are moved into a list, sorted, and copied into a
            // new array, so originalData keeps its order.
            JSONArray sortJSONArray = new JSONArray();
            List<JSONObject> jsonObjectList = new ArrayList<>();
            for (int i = 0; i < displayData.length(); ++i) {
                try {
                    jsonObjectList.add(displayData.getJSONObject(i));
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            Collections.sort(jsonObjectList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    JSONObject json1 = (JSONObject)o1;
                    JSONObject json2 = (JSONObject)o2;
                    int compare = 0;
                    try {
                        // Mode 1 compares the key's string values ascending, and mode 2 swaps the
                        // operands for descending. String.compareTo is case-sensitive and compares
                        // digit by digit, so ID "10" sorts before "9". A record lacking the key
                        // compares as equal, and Collections.sort is stable, so such records keep
                        // their relative order.
                        if (1 == mode) {
                            compare = json1.getString(key).compareTo(json2.getString(key));
                        }
                        else if (2 == mode) {
                            compare = json2.getString(key).compareTo(json1.getString(key));
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }

                    return compare;
                }
            });

            for (int j = 0; j < displayData.length(); j++) {
                sortJSONArray.put(jsonObjectList.get(j));
            }

            displayData = sortJSONArray;
            notifyDataSetChanged();
        }

        /**
         * Detects the data format from the first original record. If that record has no non-empty
         * PID field, logical keys map to the alternate field names, for example PID → id.
         * Otherwise, or for any key not listed such as PAvatar, the key is returned unchanged.
         * With no records, getJSONObject(0) throws, the exception is caught, and the key is
         * returned as given.
         */
        public String translateKey(final String key) {
            try {
                if (originalData.getJSONObject(0).optString("PID").isEmpty()) {
                    switch (key) {
                        case "PID": return "id";
                        case "PName": return "vorname";
                        case "PLName": return "name";
                        // An empty name tells getView to leave the gender column blank.
                        case "PSex": return "";
                        case "PBirthday": return "bday";
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }

            return key;
        }

        @Override
        public int getCount() {
            // A null displayData counts as zero rows.
            if (displayData == null) {
                return 0;
            }
            else {
                return displayData.length();
            }
        }

        @Override
        public Object getItem(int i) {
            try {
                return displayData.getJSONObject(i);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id, so ids change whenever the list is sorted or
            // filtered.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are inflated once and then recycled. The holder stored in the tag keeps the
            // four TextViews, so recycled rows skip findViewById.
            RecordViewHolder recordViewHolder = null;

            if (view == null) {
                view = inflater.inflate(R.layout.patient_list_content, null);
                recordViewHolder = new RecordViewHolder();
                recordViewHolder.pidView = view.findViewById(R.id.tv_content_pid);
                recordViewHolder.nameView = view.findViewById(R.id.tv_content_name);
                recordViewHolder.genderView = view.findViewById(R.id.tv_content_gender);
                recordViewHolder.birthdayView = view.findViewById(R.id.tv_content_birthday);
                view.setFocusable(false);
                view.setFocusableInTouchMode(false);
                view.setTag(recordViewHolder);
            } else {
                recordViewHolder = (RecordViewHolder) view.getTag();
            }

            if (i < getCount()) {
                try {
                    JSONObject jsonObject = displayData.getJSONObject(i);
                    recordViewHolder.pidView.setText(jsonObject.getString(translateKey("PID")));

                    String fullName;
                    String displayName = translateKey("PName");
                    String name = jsonObject.getString(displayName);
                    // In the alternate format the name is built from two fields; for example, a
                    // vorname of "A" and a name of "B" give "A B".
                    if (displayName.equals("vorname")) {
                        // first name and last name are stored separately
                        fullName = String.format("%s %s", name, jsonObject.getString("name"));
                    }
                    else {
                        fullName = name;
                    }
                    recordViewHolder.nameView.setText(fullName);

                    String sexKey = translateKey("PSex");
                    String sexName = "";
                    if (!sexKey.isEmpty()) {
                        // Codes "0" and "1" map to the localized male and female strings, and any
                        // other value leaves the gender blank.
                        switch (jsonObject.getString(sexKey)) {
                            case "0":
                                sexName = PatientListDialogFragment.this.getString(R.string.male);
                                break;
                            case "1":
                                sexName = PatientListDialogFragment.this.getString(R.string.female);
                                break;
                            default:
                                sexName = "";
                                break;
                        }
                    }
                    recordViewHolder.genderView.setText(sexName);

                    String birthday = jsonObject.getString(translateKey("PBirthday"));
                    recordViewHolder.birthdayView.setText(birthday);

                } catch (JSONException e) {
                    // A record missing any displayed field stops the row with an unchecked
                    // exception.
                    throw new RuntimeException(e);
                }
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            // The Filter is created on first use and then reused, so SearchHandler and sortRecords
            // share one instance.
            if (filter == null) {
                filter = new Filter() {
                    @Override
                    public FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results = new FilterResults();
                        // A null or empty search text restores the whole originalData array in its
                        // loaded order.
                        if (constraint == null || constraint.length() == 0) {
                            results.count = originalData.length();
                            results.values = originalData;
                        } else {
                            JSONArray filterConditions = new JSONArray();
                            // Matching is a case-insensitive substring test against ID, name and
                            // birthday, then the last-name field. For example, typing "12" matches
                            // the ID "A123".
                            String compareString = constraint.toString().toLowerCase();

                            for (int i = 0; i < originalData.length(); i++) {
                                try {
                                    JSONObject jsonObject = originalData.getJSONObject(i);
                                    if (jsonObject.getString(translateKey("PID")).toLowerCase().contains(compareString) ||
                                            jsonObject.getString(translateKey("PName")).toLowerCase().contains(compareString) ||
                                            jsonObject.getString(translateKey("PBirthday")).toLowerCase().contains(compareString)) {
                                        filterConditions.put(jsonObject);
                                    }
                                    else {
                                        // also match the last name
                                        try {
                                            // The last-name field is checked separately because it
                                            // may be absent in either format. A failure here only
                                            // skips the record and does not abort the filter.
                                            if (jsonObject.getString(translateKey("PLName")).toLowerCase().contains(compareString)) {
                                                filterConditions.put(jsonObject);
                                            }
                                        } catch (Exception e2) {
                                            // do nothing
                                        }
                                    }
                                } catch (JSONException je) {
                                    // A record missing ID, name or birthday aborts filtering with
                                    // an unchecked exception on the filter's worker thread.
                                    throw new RuntimeException(je);
                                }
                            }

                            results.count = filterConditions.length();
                            results.values = filterConditions;
                        }

                        return results;
                    }

                    @Override
                    public void publishResults(CharSequence constraint, FilterResults results) {
                        // This runs on the main thread and replaces displayData with entries in
                        // originalData order, so the result does not keep an earlier sort.
                        displayData = (JSONArray) results.values;
                        notifyDataSetChanged();
                    }
                };
            }

            return filter;
        }
    }

    /**
     * Caches a row's four TextViews in the row's tag. itemClickListener reads the displayed values
     * back through this holder.
     */
    public class RecordViewHolder {
        public TextView pidView;
        public TextView nameView;
        public TextView genderView;
        public TextView birthdayView;
    }

    /**
     * It is built on the main thread in onTextChanged, so the no-argument Handler constructor
     * binds it to the main looper, and handleMessage runs there.
     */
    public class SearchHandler extends Handler {

        public final WeakReference<PatientListDialogFragment> activityRef;

        public SearchHandler(PatientListDialogFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Clearing both fields first lets the next keystroke start a fresh debounce cycle.
            searchThread = null;
            searchHandler = null;
            if (msg != null) {
                final PatientListDialogFragment activity = activityRef.get();

                if (activity == null) {
                    return;
                }

                // The search uses the text in the field when the timer fires, not the text from
                // the keystroke that started it.
                activity.adapter.getFilter().filter(searchEditText.getText());
            }
        }
    }

    public class SearchThread extends Thread {
        /**
         * Time of the latest keystroke in milliseconds, written from the main thread by
         * onTextChanged.
         */
        public long lastTypedTime = 0;

        @Override
        public void run() {
            Looper.prepare();
            long elapsed = 0;
            // Polls every 200 ms and exits once a second has passed since the latest keystroke. If
            // typing stops at t = 0, the loop ends at the first check at or past 1000 ms, about
            // 1000 to 1200 ms later.
            do {
                try {
                    sleep(200);
                    elapsed = System.currentTimeMillis() - lastTypedTime;
                } catch (Exception e) {
                    // Do nothing.
                }
            } while (elapsed < 1000);

            // Posting through searchHandler moves the filter call onto the main thread, so this
            // thread never touches views itself.
            searchHandler.sendEmptyMessage(0);
            Objects.requireNonNull(Looper.myLooper()).quit();
            Looper.loop();
        }
    }
}
