/*
 * Lists stored measurement records, filtered to all, uploaded or not-uploaded, and sorted by time,
 * patient ID or nurse ID; from the list the user can delete records or start an upload. The three
 * record lists, the data service and the delete helpers are inherited from DataFragmentBase.
 * onStart rebuilds the adapter, refreshes the counts, reapplies the current filter and restores
 * the saved sort label. onStop saves that label and returns the meter connection service to listen
 * mode. Filter clicks point the adapter at another list and resort it, and deletions go through
 * SavedAndExitFragment confirmation dialogs before onStart runs again to refresh everything.
 */
package com.cyrobex.tdlink.cs.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrobex.tdlink.cs.ImportActivity;
import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.MonitorMeterConnectionService;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.UploadActivity;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import com.cyrobex.tdlink.cs.interfaces.OnDialogFragmentResult;
import com.cyrobex.tdlink.cs.model.AllMedicalRecord;
import com.cyrobex.tdlink.cs.util.DateUtils;
import com.cyrobex.tdlink.cs.util.GuiUtils;
import com.cyrobex.tdlink.cs.util.InternetUtils;
import com.cyrobex.tdlink.cs.util.SharePreferencesUtils;
import com.cyrobex.tdlink.cs.widget.actionsheet.OrderByWheelButton;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Shows the list of measurement records, filtered by upload state.
 */
public class ItemDetailRecordFragment extends DataFragmentBase {
    /**
	 * For Focus
	 */
	public static final int[] focusCtrls = new int[]{R.id.iv_all, R.id.iv_uploaded, R.id.iv_not_upload, R.id.list_orderby, R.id.btn_remove, R.id.btn_upload};
    
	// UI
	private OrderByWheelButton mOrderBy;
	private TextView mAll;
	private TextView mAllCnt;
	private TextView mUploaded;
	private TextView mUploadedCnt;
	private TextView mNotUpload;
	private TextView mNotUploadCnt;	
	private ListView mRecordList;
	private ImageView mAllImg;
	private ImageView mUploadedImg;
	private ImageView mNotUploadImg;
	private ImageView mRemove;
	private ImageView mUpload;
	/**
	 * Pixel height given to every list row, computed once per view creation by calCellHeight and
	 * handed to each new adapter.
	 */
	private int mCellHeight;
	/**
	 * Position of the highlighted row, or -1 for none; getView compares each position against it.
	 */
	private int mSelectedItem;
	/**
	 * Current filter. It is set to 2 only when the view is created, so a stop and restart keeps
	 * whatever filter the user last chose.
	 */
	private int isNotUploaded;  // 0 = all; 1 = uploaded; 2 = not upload;
	private TableRow mRowTitle;
	
	/**
	 * Mark that we've showed alert dialog and in process of UI thread operation for it.
	 */
	public boolean mAfterShowAlertDialogFlag = false;
	
	public static final String TAG = "ItemDetailRecordFragment";
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * Label of the sort order last applied; onStart clears it so sortChanged is forced to sort
	 * again after a restart.
	 */
	private String sortText;

	/**
	 * Holds the latest dialog from showAlertDialog so the one-second auto-close task and onStop
	 * can dismiss it.
	 */
	private SavedAndExitFragment alertDialog;


	/**
	 * The constructor.
	 */
	public ItemDetailRecordFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(
				R.layout.fragment_item_detail_record, container, false);
		findViews(rootView);
		setListener();
		// Must follow findViews, because calCellHeight reads the row count from mRecordList's tag.
		mCellHeight = calCellHeight(rootView);

		// Initial
		isNotUploaded = 2; // 0 = all; 1 = uploaded; 2 = not upload;

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Initial
		mSelectedItem = -1;
		// Drops the old adapter; setRecordList creates a new one over the current lists, so counts
		// and rows reflect deletions made before onStart was called again.
		mRecordListAdapter = null;
		// Counts are read fresh on every start, and onStart is called directly after each delete,
		// so these labels track the data.
		mAllCnt.setText("(" + String.valueOf(this.mAllRecords.size()) + ")");
		mUploadedCnt.setText("(" + String.valueOf(this.mUploadedAllRecords.size()) + ")");
		mNotUploadCnt.setText("(" + String.valueOf(this.mNotUploadedAllRecords.size()) + ")");
	
		// Has to run before sortChanged, since sortChanged calls mRecordListAdapter.sort() and the
		// adapter only exists after this call.
		setRecordList();
		
		// Restore the stored order by
		sortText = "";
		// RECORD_ORDER_BY holds the position of the label in R.array.order_by, as written by
		// savePreference; without it the time order is used.
		if(SharePreferencesUtils.checkSharedPreferencesKey(getActivity(), "RECORD_ORDER_BY"))
		{
			// The stored value comes back as an object, so it is turned into text and parsed to
			// get the int position.
			int RorderBy = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "RECORD_ORDER_BY", 0).toString());
			List<String> orderbys = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.order_by)));
			mOrderBy.setText(orderbys.get(RorderBy));
		}
		else
			mOrderBy.setText(R.string.time);

		// Because sortText was just emptied, this label always counts as a change and the list is
		// sorted, unless it has one record or none.
		sortChanged(mOrderBy.getText().toString());
		
		// set layout params
		mRowTitle.post(new Runnable() {
			// Posted so it runs after layout, when each header cell has a measured width; each
			// cell is then fixed at that width and the dimen height.
			@Override
			public void run() {
				for (int i=0; i<mRowTitle.getChildCount(); i++) {
					// The runnable may run after the fragment has left its activity, in which case
					// no resources are available and the cell is skipped.
					if (getActivity() == null)
						continue;
					
					// set the layout params of individual controls in row_title
					mRowTitle.getChildAt(i).setLayoutParams(new TableRow.LayoutParams(
							mRowTitle.getChildAt(i).getMeasuredWidth(), (int) (getActivity().getResources().getDimension(R.dimen.fragment_item_detail_record_field_height))));
				}
			}
		});
		
		// Pause Listen Mode
		if (((ItemListActivity)getActivity()).mMonitorMeterConnectionService != null)
		{
			((ItemListActivity)getActivity()).mMonitorMeterConnectionService.pauseListenMode();
		}
		
		// check & request permissions on Android 6.0+ if not checked yet
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ((ItemListActivity) getActivity()).needRequestPermission == 0)
		{
			((ItemListActivity) getActivity()).needRequestPermission = (!((ItemListActivity) getActivity()).checkPermissions() ? 1 : 2);
			// needRequestPermission is 0 before any check, 1 when checkPermissions failed and 2
			// when it passed; once it is nonzero this block never runs again for that activity.
			if (((ItemListActivity) getActivity()).needRequestPermission == 1)
				((ItemListActivity) getActivity()).requestPermissions();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Clears the service's static pause flag before the switch back to listen mode.
		MonitorMeterConnectionService.boolPauseListenMode = false;
		// Saves the sort label so the next onStart can restore it.
		savePreference();
		if (mOrderBy != null)
		{
			// Closes the order-by picker dialog if it is open, so it does not outlive the stopped
			// fragment.
			mOrderBy.DismissDialog();
		}
		
		// When an import has started, an alert opened from this page is dismissed.
		if(ImportActivity.sStartImport == true && alertDialog != null)
			alertDialog.dismiss();
		
		// Switch to Listen Mode
		if (((ItemListActivity)getActivity()).mMonitorMeterConnectionService != null)
		{
			((ItemListActivity)getActivity()).mMonitorMeterConnectionService.switchToListenMode();
		}
	}
	
    /**
     * Find view by UI element id.
     * @param rootView View  Root view layout.
     */
    private void findViews(View rootView)
    {
    	// Every control touched by the listeners and by onStart is looked up here once per view
    	// creation.
    	mRowTitle = (TableRow)rootView.findViewById(R.id.row_title);
        mOrderBy = (OrderByWheelButton) rootView.findViewById(R.id.list_orderby);
	    mAll = (TextView) rootView.findViewById(R.id.tv_all);
	    mAllCnt  = (TextView) rootView.findViewById(R.id.tv_all_cnt);
	    mUploaded = (TextView) rootView.findViewById(R.id.tv_uploaded);
	    mUploadedCnt = (TextView) rootView.findViewById(R.id.tv_uploaded_cnt);
	    mNotUpload = (TextView) rootView.findViewById(R.id.tv_not_upload);
	    mNotUploadCnt = (TextView) rootView.findViewById(R.id.tv_not_upload_cnt);
	    
	    mAllImg = (ImageView) rootView.findViewById(R.id.iv_all);
	    mUploadedImg = (ImageView) rootView.findViewById(R.id.iv_uploaded);
	    mNotUploadImg = (ImageView) rootView.findViewById(R.id.iv_not_upload);
	    mRemove = (ImageView) rootView.findViewById(R.id.btn_remove);
	    mUpload = (ImageView) rootView.findViewById(R.id.btn_upload);
	    
	    mRecordList = (ListView) rootView.findViewById(R.id.lv_record_list);
    }
    
    /**
     * Set Event listener to fragment controls.
     */
    private void setListener()
    {

    	// The image, label and count of each filter share one listener, which routes the click by
    	// view id.
    	mAllImg.setOnClickListener(mOnClickListener);
    	mUploadedImg.setOnClickListener(mOnClickListener);
    	mNotUploadImg.setOnClickListener(mOnClickListener);
    	mAll.setOnClickListener(mOnClickListener);
    	mAllCnt.setOnClickListener(mOnClickListener);
    	mUploaded.setOnClickListener(mOnClickListener);
    	mUploadedCnt.setOnClickListener(mOnClickListener);
    	mNotUpload.setOnClickListener(mOnClickListener);
    	mNotUploadCnt.setOnClickListener(mOnClickListener);
    	mRemove.setOnClickListener(mOnClickListener);
    	mUpload.setOnClickListener(mOnClickListener);
    	
    	// listview click event
    	mOrderBy.setOnResultListener(mOnResultListener);
    	// Row taps open the per-record remove dialog.
    	mRecordList.setOnItemClickListener(mRecordListOnItemClickListener);
    }
    
    /**
     * On click listener.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            // Each filter can be picked through any of its three views; remove and upload are
            // checked before acting.
            switch (view.getId())
            {
                case R.id.iv_all:
                case R.id.tv_all:
                case R.id.tv_all_cnt:
                	mAllOnClickListener();
                    break;

                case R.id.iv_uploaded:
                case R.id.tv_uploaded:
                case R.id.tv_uploaded_cnt:
                	mUploadedOnClickListener();
                    break;

                case R.id.iv_not_upload:
                case R.id.tv_not_upload:
                case R.id.tv_not_upload_cnt:
                	mNotUploadOnClickListener();
                    break;
                    
                // Remove only opens its confirmation when the list in view has at least one real
                // record (getRecordCount, not the padded getCount).
                case R.id.btn_remove:
                	// Disable remove function while the current list is empty
                	if(mRecordListAdapter.getRecordCount() > 0)
                		mRemoveOnClickListener();
                	break;

                case R.id.btn_upload:
                	// Upload is gated on the not-uploaded list, whatever the current filter; with
                	// nothing to upload a one-button alert (-2) is shown and closes itself after a
                	// second.
                	if (mNotUploadedAllRecords.size() > 0)
                		mUploadOnClickListener();
                	else 
                	{
                	    String message = getString(R.string.upload_message_no_record_to_upload);
                	    showAlertDialog(TDLinkEnum.LeavePageState.Back, message, -2);
                	    
                	}
                	break;
            }
        }
    };
    
    /**
     * The labels and icons are restyled only when the filter actually changes. The adapter is
     * always pointed at the list and resorted, which is why setRecordList can call this to refresh
     * the data.
     */
    private void mAllOnClickListener()
    {
    	if (isNotUploaded != 0)
    	{
    		isNotUploaded = 0; // 0 = all; 1 = uploaded; 2 = not upload;
    		
    		// Try to update All list view & sort label
	    	mAllImg.setImageResource(R.drawable.selected);
	    	mAll.setTextColor(getResources().getColor(R.color.sort_not_uploaded));
	    	mAllCnt.setTextColor(getResources().getColor(R.color.sort_not_uploaded));

	    	// Restore Uploaded & Not Upload list view
	    	mUploadedImg.setImageResource(R.drawable.select);
	    	mUploaded.setTextColor(getResources().getColor(android.R.color.black));
	    	mUploadedCnt.setTextColor(getResources().getColor(android.R.color.black));
	    	
	    	mNotUploadImg.setImageResource(R.drawable.select);
	    	mNotUpload.setTextColor(getResources().getColor(android.R.color.black));
	    	mNotUploadCnt.setTextColor(getResources().getColor(android.R.color.black));
	    }
    	
    	// Update All list content
    	mRecordListAdapter.updateResults(this.mAllRecords);
	    
    }
    
    /**
     * Same pattern as the all-records filter, but highlights the uploaded filter and shows
     * mUploadedAllRecords.
     */
    private void mUploadedOnClickListener()
    {
    	if (isNotUploaded != 1)
    	{
    		isNotUploaded = 1; // 0 = all; 1 = uploaded; 2 = not upload;
	    	
    		// Restore All srot label to black
	    	mAllImg.setImageResource(R.drawable.select);
	    	mAll.setTextColor(getResources().getColor(android.R.color.black));
	    	mAllCnt.setTextColor(getResources().getColor(android.R.color.black));
	    	
	    	// Try to update Uploaded & Not Upload list view
	    	mUploadedImg.setImageResource(R.drawable.selected);
	    	mUploaded.setTextColor(getResources().getColor(R.color.sort_not_uploaded));
	    	mUploadedCnt.setTextColor(getResources().getColor(R.color.sort_not_uploaded));
	    	
	    	mNotUploadImg.setImageResource(R.drawable.select);
	    	mNotUpload.setTextColor(getResources().getColor(android.R.color.black));
	    	mNotUploadCnt.setTextColor(getResources().getColor(android.R.color.black));
    	}
    	
    	// Update Uploaded list content
    	mRecordListAdapter.updateResults(this.mUploadedAllRecords);
    }
    
    /**
     * Same pattern again for the not-uploaded filter, the one used after view creation.
     */
    private void mNotUploadOnClickListener()
    {
    	if (isNotUploaded != 2)
    	{
    		isNotUploaded = 2; // 0 = all; 1 = uploaded; 2 = not upload;
	    	
    		// Restore All srot label to black
	    	mAllImg.setImageResource(R.drawable.select);
	    	mAll.setTextColor(getResources().getColor(android.R.color.black));
	    	mAllCnt.setTextColor(getResources().getColor(android.R.color.black));
	    	
	    	// Try to update Not Upload list view   & sort label
	    	mUploadedImg.setImageResource(R.drawable.select);
	    	mUploaded.setTextColor(getResources().getColor(android.R.color.black));
	    	mUploadedCnt.setTextColor(getResources().getColor(android.R.color.black));
	    	
	    	mNotUploadImg.setImageResource(R.drawable.selected);
	    	mNotUpload.setTextColor(getResources().getColor(R.color.sort_not_uploaded));
	    	mNotUploadCnt.setTextColor(getResources().getColor(R.color.sort_not_uploaded));
	    	
    	}
    	
    	// Update Not Upload list content
    	mRecordListAdapter.updateResults(this.mNotUploadedAllRecords);

    }
    
    /**
     * The confirmation text follows the current filter. A null object makes showAlertDialog build
     * a Cancel/Yes dialog whose Yes deletes every record in that filter.
     */
    private void mRemoveOnClickListener()
    {
    	String alertTitle = getString(R.string.del_all_records);
    	
    	if (isNotUploaded == 1)
    	{
    		alertTitle = getString(R.string.del_uploaded_records);
    	}
    	else if (isNotUploaded == 2)
    	{
    		alertTitle = getString(R.string.del_not_uploaded_records);
    	}
    	
    	showAlertDialog(TDLinkEnum.LeavePageState.Back, alertTitle, null);
    }
    
    /**
     * Checks run in a fixed order and the first failure wins: network, then a non-blank
     * TELEHEALTH_URL, then at least one not-uploaded record in the data service, then URL format.
     * For example, online with a blank URL gives UnknownURL and the format check is never reached.
     */
    private void mUploadOnClickListener()
    {
    	// Check OnLine & URL & Uploadable records here.
    	String errMsg = "";
    	TDLinkEnum.UploadParamErrorCode paramErrorCode;
    	paramErrorCode = TDLinkEnum.UploadParamErrorCode.NoError;
    	if (InternetUtils.isOnLine(getActivity()) == false)
    	{
    		paramErrorCode = TDLinkEnum.UploadParamErrorCode.NoInternet;
    	}
    	else
    	{
    		// Check URL is set?
    		String url = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "TELEHEALTH_URL", "").toString();
    		if (TextUtils.isEmpty(url.trim()) == true)
    		{
    			paramErrorCode = TDLinkEnum.UploadParamErrorCode.UnknownURL;
    		}
    		else
    		{
    			
    			// Check recorods is able to upload?
    			if (mDataService.findNotUploadedMedicalRecord(mIsDemo).size() == 0)
    			{
    				paramErrorCode = TDLinkEnum.UploadParamErrorCode.NoUploadRecord;
    			}
    			else
	    		{
	    			// Validate URL format
	    			if (isValidURL(url) == false)
	    			{
	    				paramErrorCode = TDLinkEnum.UploadParamErrorCode.InvalidURL;
	    			}
    			}
    		}
    	}
    	
    	// clear
    	if(paramErrorCode != TDLinkEnum.UploadParamErrorCode.NoUploadRecord)
    		updateTimeWhenUrlChanged();
    	// Unless there was nothing to upload, LAST_UPLOAD_TIME has just been zeroed. Only
    	// UnknownURL and InvalidURL get a message here. NoInternet, NoUploadRecord and NoError
    	// leave errMsg empty, and the code then goes on to open UploadActivity.
    	switch (paramErrorCode)
    	{
    		case UnknownURL:
    			errMsg = getActivity().getString(R.string.upload_message_url_is_empty);
    			break;
    		case InvalidURL:
    			errMsg = getActivity().getString(R.string.upload_message_url_error);
    			break;
		default:
			break;
    	}
    	
    	
    	// Determine go to upload page or show alert dialog.
    	if (TextUtils.isEmpty(errMsg) == false)
    	{
    	    
    	    // Clean upload related SharedPreferences
    	    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", 0L);
    	    // On a URL error the last upload time is zeroed and URL_FAILED is set; the -1 alert
    	    // closes itself after a second.
    	    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "URL_FAILED", true);
    	    
	    	// Show alert
    	    showAlertDialog(TDLinkEnum.LeavePageState.Back, errMsg, -1);
    	}
    	else
    	{
    		// NEW_TASK with BROUGHT_TO_FRONT brings an existing UploadActivity forward instead of
    		// stacking another copy on top.
    		Intent intent = new Intent(getActivity(), UploadActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    		getActivity().startActivity(intent);
    	}
    }
    	
	/**
	 * Validates given URL is well-formed or not.
	 * @param url String  URL text.
	 * @return boolean  true if valid or false invalid.
	 */
    public static boolean isValidURL(String url)
	{
    	// Null and empty text are rejected before the pattern is tried.
    	if (url == null || url.length() == 0)
    	{
    		return false;
    	}
    	
	    // matches() requires the whole string to fit Patterns.WEB_URL, so any extra text before or
	    // after the address makes it invalid.
	    if (Patterns.WEB_URL.matcher(url).matches() == false)
	    {
	        return false;
	    }

	    return true;
	}
    
    /**
	 * Resets the last upload time stored in shared preferences.
	 */
    private void updateTimeWhenUrlChanged()
    {
    	// The stored value comes back as an object and is parsed via its text; it is written back
    	// only when it is not already zero.
    	Long lastUploadTime = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", 0L).toString());
    	if (lastUploadTime != 0)
    	{
    		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", 0L);
    	}
    }
    
    /**
     * Order-by picker result listener.
     */
    private OrderByWheelButton.ResultListener mOnResultListener = new OrderByWheelButton.ResultListener() {
        @Override
        public void onResult(OrderByWheelButton v, String value)
        {
            // A null picker or value leaves the current label and order unchanged.
            if (v == null || value == null)
                return;

            // The label is set first because onStop's savePreference reads the saved order from
            // this text.
            mOrderBy.setText(value);
            sortChanged(value);
        }

        @Override
        public void onUpdateCurrentValue(OrderByWheelButton v)
        {
            // Before the picker shows, its wheel is moved to the label currently displayed.
            mOrderBy.setValue(mOrderBy.getText().toString());
        }
    };
    
    /**
     * Resorts only when the label differs from sortText, so picking the same order again does no
     * work.
     */
    private void sortChanged(String sortBy)
    {
    	// If orderBy value not change, do not refresh listview
    	if (sortText.equals(sortBy) == true)
    		return;
    	
    	sortText = sortBy;
		
		// sort() reads sortText, so the assignment above must come first.
		mRecordListAdapter.sort();
    }
    
    private void savePreference()
    {
    	// Store selected order by to shared preferences.
		List<String> orderbys = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.order_by)));
		// Stores the label's position in R.array.order_by, the form onStart reads back and indexes
		// with.
		int RorderBy = orderbys.indexOf(mOrderBy.getText().toString());
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "RECORD_ORDER_BY", RorderBy);
    }
    
    private AdapterView.OnItemClickListener mRecordListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            // getCount pads the list with blank rows, so only positions below the real record
            // count open the remove dialog and select the row; a tap on a blank row clears the
            // selection.
            if (position < ((RecordListAdapter) mRecordList.getAdapter()).getRecordCount())
            {
            	ViewHolder holder;
        	    // The holder carries the record id that getView stored for this position.
        	    holder = (ViewHolder)v.getTag();
	    		
	    		// The dialog is given the record id and the list position of the tapped row.
	    		MeasureRemoveFragment measureRemoveFragment = MeasureRemoveFragment.newInstance(holder.medicalRecordId, position);
				measureRemoveFragment.show(getChildFragmentManager(), "MeasureRemoveFragment");
				
				measureRemoveFragment.setOnResultListener(new OnDialogFragmentResult() {
					
					@Override
					public void onResult(Dialog dialog, boolean exitFlag, String id,
						String bloodPressure, String bloodGlucose, String pulseRate) {
						// exitFlag is true when OK was pressed in MeasureRemoveFragment; only then
						// is a second, yes/no confirmation shown.
						if (dialog != null) dialog.dismiss();
						
						// When OK is pressed (exitFlag == true) on MeasureRemoveFragment dialog,
						// ask to confirm deleting this record
						if (exitFlag){
							// This local dialog hides the alertDialog field, so the auto-close
							// task and onStop never touch it.
							SavedAndExitFragment alertDialog = SavedAndExitFragment.newInstance(
																	getString(R.string.del_this_record),
																	getString(R.string.cancel),
																	getString(R.string.yes),
																	"");
							alertDialog.setOnDialogFragmentResult(new SavedAndExitFragment.OnDialogFragmentResult() {
								
								@Override public void onResult(Dialog dialog, Button button) {
									// Delete This Item from DB
									if(Integer.valueOf(button.getTag().toString()) == 1)
									{
										// A button tag of 1 is Yes. The id string from the remove
										// dialog is parsed back to an int, the record is deleted,
										// and onStart rebuilds counts, list and sort.
										deleteAllMedicalRecordsByRecordId(Integer.valueOf(id));
										onStart();
									}
								}
							});
							alertDialog.show(getChildFragmentManager(), "SavedAndExitFragment");
						}
					}
				});
        	        
            	// Just make this Item being selected
            	mSelectedItem = position;    
        
            }
            else
            {
            	// Clear the selection
            	mSelectedItem = -1;    
            }
            
            // Refresh the list to show the selection
            ((RecordListAdapter) mRecordList.getAdapter()).notifyDataSetChanged();
        }
    };

    /**
     * Calculate cell row height(cell height).
     * @param rootView View  Root view.
     * @return int   Cell height in pixel unit.
     */
    private int calCellHeight(View rootView)
    {
    	// Rows that must fit on screen come from the ListView's tag in the layout; a value of 7
    	// uses 35 dp for the three padding terms, any other value uses 45 dp.
    	int rowCount = Integer.valueOf(mRecordList.getTag().toString());
    	Map resolution = GuiUtils.getScreenResolution(getActivity());
    	int lineHeight = Math.round(GuiUtils.convertTypeValueToPixel(getActivity(), 0.5f, TypedValue.COMPLEX_UNIT_DIP)); // px
    	int rowTitleHeight = Math.round(GuiUtils.convertTypeValueToPixel(getActivity(), 32f, TypedValue.COMPLEX_UNIT_DIP)); // 32 dp
    	int rowTitlePaddingV = Math.round(GuiUtils.convertTypeValueToPixel(getActivity(), (rowCount==7) ? 35f : 45f, TypedValue.COMPLEX_UNIT_DIP));
    	int orderByBarHeight = Math.round(GuiUtils.convertTypeValueToPixel(getActivity(), 25f, TypedValue.COMPLEX_UNIT_DIP)); // 25 dp
    	int lrlCntVPadding = Math.round(GuiUtils.convertTypeValueToPixel(getActivity(), (rowCount==7) ? 35f : 45f, TypedValue.COMPLEX_UNIT_DIP));
    	// 表格 VPadding 
    	int lrlCntLBVPadding = Math.round(GuiUtils.convertTypeValueToPixel(getActivity(), (rowCount==7) ? 35f : 45f, TypedValue.COMPLEX_UNIT_DIP));
    	
    	// calculate 1st piece range
    	RelativeLayout recordList = (RelativeLayout)rootView.findViewById(R.id.record_list_root);
    	int rlPadding1stTop = recordList.getPaddingTop();
    	int rlPadding1stBottom = recordList.getPaddingBottom();
    	int rlPadding1stRange = rlPadding1stBottom + rlPadding1stTop;
    	
    	// calculate 2nd piece range
    	ListView recordL = (ListView)rootView.findViewById(R.id.lv_record_list);
    	int rlPadding2ndTop = recordL.getPaddingTop();
    	int rlPadding2ndBottom = recordL.getPaddingBottom();
    	int rlPadding2ndRange = rlPadding2ndBottom + rlPadding2ndTop;
    	
    	recordL.setHorizontalScrollBarEnabled(true);
    	recordL.setVerticalScrollBarEnabled(true);
    	int screenHeight = (Integer) resolution.get("SCREEN_HEIGHT");
    	// Fixed bars and paddings are taken off the screen height and the rest is split evenly.
    	// Example at 2 px per dp, 1920 px high, tag 7 and 20 px of layout padding:
    	// 1920-70-64-70-7-50-70-20 = 1569, and 1569/7 = 224 px. The division is on ints, so
    	// Math.floor gets an already whole number.
    	int cellHeight = (int) Math.floor((screenHeight - lrlCntLBVPadding - rowTitleHeight - rowTitlePaddingV - lineHeight * rowCount - orderByBarHeight - lrlCntVPadding - rlPadding1stRange - rlPadding2ndRange) / rowCount);
    	
    	return cellHeight;
    }
    
    private RecordListAdapter mRecordListAdapter;
    /**
     * The adapter starts on the not-uploaded list. The switch then points it at the list for the
     * current filter and sorts it; any value other than 0 or 1 falls to not-uploaded.
     */
    private void setRecordList()
    {
    	mRecordList.setItemsCanFocus(false);
    	mRecordListAdapter = new RecordListAdapter(getActivity(), mCellHeight);
    	mRecordList.setAdapter(mRecordListAdapter);
    	
    	// 0 = all; 1 = uploaded; 2 = not upload;
    	// Show information(sort, ...) after AdapterView was created.
    	switch (isNotUploaded)
    	{
    		case 0:
    			mAllOnClickListener();
    			break;
    		case 1:
    			mUploadedOnClickListener();
    			break;
    		default:
    			mNotUploadOnClickListener();
    			break;
    	}
    }
    
    /**
     * Caches a row's child views with the database id of the record it shows; the id is only
     * meaningful for rows backed by a record, since blank rows do not reset it.
     */
    class ViewHolder
    {
    	int medicalRecordId;
        TableRow rowContent;
        TextView id;
        TextView dateTime;
        TextView pid;
        TextView bp;
        TextView bg;
        TextView tm;
        TextView spo2;
        TextView ws;
        TextView nurse;
        LinearLayout idBG;
        View borderBottom;
    }

    /**
     * Shows one of the fragment's lists directly, not a copy, so Collections.sort here reorders
     * the fragment's own list.
     */
    private class RecordListAdapter extends BaseAdapter
    {
        private List<AllMedicalRecord> mValues;
        private int mCellHeight;
        private LayoutInflater mInflater;

        public RecordListAdapter(Context context, int fitCellHeight)
        {
            mInflater = LayoutInflater.from(context);
            mValues = mNotUploadedAllRecords;
            mCellHeight = fitCellHeight;
        }
        
        /**
         * Updates the records shown in the ListView.
         * @param values List<AllMedicalRecord>  The records to show.
         */
        public void updateResults(List<AllMedicalRecord> values)
        {
        	// sort() already refreshes the view when it sorts, so the view is refreshed here only
        	// when no sort happened: one refresh either way.
        	mValues = values;
        	if(!sort())	notifyDataSetChanged();
        }
        
        /**
         * Sorts the records by the current order by.
         * @return boolean  true if the records were sorted and the list refreshed.
         */
        public boolean sort()
        {
        	// Lists of zero or one record, or an empty sort label, are left as they are, and the
        	// caller is told nothing was refreshed.
        	if(mValues.size() <= 1 || TextUtils.isEmpty(sortText))
        		return false;
        	
        	// The label is compared with localized strings: time, then patient ID, and any other
        	// label sorts by nurse ID.
        	if(getString(R.string.time).equals(sortText))
        		Collections.sort(mValues, timeComparator);
        	else if(getString(R.string.patient_id).equals(sortText))
        		Collections.sort(mValues, pidComparator);
        	else
        		Collections.sort(mValues, nurseComparator);
        	notifyDataSetChanged();
        	return true;
        }
        
        /**
         * Number of real records, unlike getCount, which includes blank padding rows.
         */
        public int getRecordCount()
        {
            return mValues != null ? mValues.size() : 0;
        }

        /**
         * 回傳Count數字
         */
        @Override
        public int getCount()
        {
            // At least the layout's row count, capped at 10, is shown so the table fills the
            // screen. Example: a tag of 7 with 3 records gives 7 rows, 4 of them blank; 12 records
            // give 12 rows; a tag of 12 is capped at 10.
            int rowCount = Integer.valueOf(mRecordList.getTag().toString());
            rowCount = rowCount > 10 ? 10 : rowCount;
            return mValues.size() >= rowCount ? mValues.size() : rowCount;
        }

        @Override
        public Object getItem(int position)
        {
            // Only positions are used by callers, so the item is the position itself.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // New rows are inflated without a parent and their child views cached in a ViewHolder;
            // recycled rows reuse the cached holder.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.record_list_content, null);
                holder = new ViewHolder();
                holder.idBG = (LinearLayout)convertView.findViewById(R.id.ll_content_id);
                holder.rowContent = (TableRow)convertView.findViewById(R.id.row_content);
                holder.id = (TextView)convertView.findViewById(R.id.tv_content_id);
                holder.dateTime = (TextView)convertView.findViewById(R.id.tv_content_date);
                holder.pid = (TextView)convertView.findViewById(R.id.tv_content_pid);
                holder.bp = (TextView)convertView.findViewById(R.id.tv_content_bp);
                holder.bg = (TextView)convertView.findViewById(R.id.tv_content_bg);
                holder.tm = (TextView)convertView.findViewById(R.id.tv_content_tm);
                holder.spo2 = (TextView)convertView.findViewById(R.id.tv_content_po);
                holder.ws = (TextView)convertView.findViewById(R.id.tv_content_ws);
                holder.nurse = (TextView)convertView.findViewById(R.id.tv_content_nurse);
                holder.borderBottom = convertView.findViewById(R.id.border_bottom);

                // Every descendant and the row itself are made unfocusable so the ListView keeps
                // receiving item clicks.
                setChildFocusable((ViewGroup) convertView);
                convertView.setFocusable(false);
                convertView.setFocusableInTouchMode(false);
        	    convertView.setTag(holder);
            }
            else 
        	    holder = (ViewHolder) convertView.getTag();

            // Recycled views keep their old background, so it is set on every bind, for selected
            // and unselected rows alike.
            if (position == mSelectedItem)
            	convertView.setBackgroundColor(getResources().getColor(R.color.listitem_selected));
            else
            	convertView.setBackgroundColor(getResources().getColor(android.R.color.white));

           
            holder.rowContent.setVisibility(View.VISIBLE);
			        holder.borderBottom.setVisibility(View.VISIBLE);
            
            // set cell height
            ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) holder.idBG.getLayoutParams();
            // Fixing the height of the id cell sets the height of the whole row to the value from
            // calCellHeight.
            lp.height = mCellHeight;
            holder.idBG.setLayoutParams(lp);

            String patientId;
            // Positions below the record count show a record; the rest are padding rows from
            // getCount.
            if (position < mValues.size())
            {
            	AllMedicalRecord allRecord = mValues.get(position);
            	
            	// Set relative the medical record id
            	holder.medicalRecordId = allRecord.getId();
            	
            	// set id
            	holder.id.setText(String.valueOf(position+1));
            	
	            // set date
	            Calendar c = Calendar.getInstance();
	            c.setTimeInMillis(allRecord.getMeasureDateTime());
	            // The measure time, in milliseconds, is formatted through DateUtils using the
	            // inherited locale.
	            holder.dateTime.setText(DateUtils.getDateString(getActivity(), mLocale, c.getTime(), true, false));
	            
	            // set patient's id
	            patientId = allRecord.getPatientId();
	            holder.pid.setText(patientId);
	
	            // set nurse's id
	            String nurseId = allRecord.getNurseId();
	            holder.nurse.setText(nurseId);
	            
	            // set blood pressure
                String systolic = getProperValue(PCLinkLibraryEnum.MeasurementType.BP, allRecord.getBPValue1());
                // An empty systolic text means the stored value is zero, so the whole blood
                // pressure cell is left blank.
                if (TextUtils.isEmpty(systolic) == false)
                {
                    String diastolic = getProperValue(PCLinkLibraryEnum.MeasurementType.BP, allRecord.getBPValue2());
                    systolic = systolic + "/" + diastolic;
                    // The cell reads value1/value2/value3, with the third value cut to an int.
                    systolic = systolic + "/" + (int) allRecord.getBPValue3();
                    holder.bp.setText(systolic);
                 }
	             else
                 {
                     holder.bp.setText("");
                 }
	
	            // set blood glucose
	            String bgValue1 = getProperValue(PCLinkLibraryEnum.MeasurementType.BG, allRecord.getBGValue1());
	            if (TextUtils.isEmpty(bgValue1) == false)
	            {
	            	holder.bg.setText(bgValue1);
	            }
                else
                {
                    holder.bg.setText("");
                }
	            
	            // set temperature
	            String toValue = getProperValue(PCLinkLibraryEnum.MeasurementType.Ear, allRecord.getTMValue1());
	            if (!TextUtils.isEmpty(toValue))
                {
                    holder.tm.setText(toValue);
                }
                else
                {
                    holder.tm.setText("");
                }
	
	            // set pulse oximeter
	            String poValue = getProperValue(PCLinkLibraryEnum.MeasurementType.SpO2, allRecord.getPOValue1());
	            if (!TextUtils.isEmpty(poValue))
                {
                    // Oxygen saturation gets a percent sign appended from resources.
                    holder.spo2.setText(poValue + getResources().getString(R.string.percent));
                }
                else
                {
                    holder.spo2.setText("");
                }
	            
	            // set Body weight
	            String wsValue = getProperValue(PCLinkLibraryEnum.MeasurementType.BodyWeight, allRecord.getWSValue1());
	            if (!TextUtils.isEmpty(wsValue))
                {
                    holder.ws.setText(wsValue);
                }
                else
                {
                    holder.ws.setText("");
                }
            }
            
            // clear the texts of empty rows
            else
            {
            	// Blank rows may be recycled views that still hold a record's text, so every field
            	// is cleared.
            	holder.id.setText("");
            	holder.dateTime.setText("");
	            holder.pid.setText("");
                holder.bp.setText("");
                holder.bg.setText("");
                holder.tm.setText("");
	            holder.spo2.setText("");
	            holder.ws.setText("");
	            holder.nurse.setText("");
            }

            return convertView;
        }
        
        private String getProperValue(PCLinkLibraryEnum.MeasurementType mt, double value)
        {
            // A stored value of zero counts as no reading and shows as empty text.
            return value != 0 ? defineRecordText(mt, value) : "";
        }
        
        private void setChildFocusable(ViewGroup viewTree)
        {
        	// Walks the tree recursively and sets only leaf views unfocusable; nested ViewGroups
        	// are descended into, not changed.
        	int count = viewTree.getChildCount();
        	for (int i = 0; i < count; i++)
        	{
        		View child = viewTree.getChildAt(i);
        		if (child instanceof ViewGroup)
        		{
        			setChildFocusable((ViewGroup) child);
        		}
        		else
        		{
        			/**
        			 * Set each view non-focusable.
        			 * focusable=false and focusableInTouchMode=false
        			 */
        			child.setFocusable(false);
        			child.setFocusableInTouchMode(false);
        		}
        	}
        }
        
    }
    
    /**
     * 顯示對話框
     * @param viewLeavePage TDLinkEnum.LeavePageState  Leave-page state.
     * @param message String  Dialog message.
     * @param object Object  -1 = upload error alert; -2 = one-button alert; otherwise a confirm dialog.
     */
    private void showAlertDialog(final TDLinkEnum.LeavePageState viewLeavePage, String message, Object object)
    {
    	// An Integer object of -1 marks an upload error and -2 a one-button alert. Both get empty
    	// button labels and close after a second. A null or any other object gives a Cancel/Yes
    	// confirmation.
    	boolean isUploadPeriodCome = false;
    	String isOkStr = "";
    	String isCancelStr = "";
    	boolean isOneAlertButton = false;
    	
    	// Only an Integer is inspected, so a null object leaves both flags false.
    	if (object!= null && object.getClass().equals(Integer.class) )
    	{
    		isUploadPeriodCome = (Integer.valueOf(object.toString()) == -1) ? true : false;
    		isOneAlertButton = (Integer.valueOf(object.toString()) == -2) ? true : false;
    	}
    	
    	if (isUploadPeriodCome == false && isOneAlertButton == false)
    	{
    		isCancelStr = getString(R.string.cancel);
    		isOkStr = getString(R.string.yes);
    	}
    	else 
    		// Alerts without buttons close by themselves after a second
    	{
    			// The task dismisses whatever dialog the field holds when it runs, which may be a
    			// newer one; failures during dismiss are ignored.
    			new Handler().postDelayed(new Runnable() {
					@Override public void run() {
						try {
							if(alertDialog != null) alertDialog.dismiss();
						}
						catch (Exception e) {}
					}
    			}, 1000);
    	}
    	
    			
        // Empty strings are passed as labels for the alerts that close themselves.
        alertDialog = SavedAndExitFragment.newInstance(message, isCancelStr, isOkStr, "");
        
        // Copied to a final local so the anonymous listener can read it.
        final boolean isClickedUpload = isUploadPeriodCome;
        alertDialog.setOnDialogFragmentResult(new SavedAndExitFragment.OnDialogFragmentResult() {
        
        	@Override public void onResult(Dialog dialog, Button button) {
		
				// Button tag 0 is Cancel and 1 is Yes.
				switch (Integer.valueOf(button.getTag().toString()))
				{
					case 0:
					
						// For a tab change the selection is cancelled so the user stays here;
						// after an upload error, item 2 is selected and then its selection is
						// cancelled.
						mAfterShowAlertDialogFlag = false;
						
        			// 取消設定則不會離開這個頁面
						if (viewLeavePage == TDLinkEnum.LeavePageState.Tab)
        		  			((ItemListActivity) getActivity()).cancelItemSelected(Integer.valueOf(object.toString()), false);
        		  		// 跳到上傳頁面
        				else if (isClickedUpload == true)
						{
        					((ItemListActivity) getActivity()).onItemSelected(2);
            			((ItemListActivity) getActivity()).cancelItemSelected(2, false);						
						}
        				
				break;
					// Deletes the records of the current filter (0, 1 or 2), then onStart
					// refreshes counts and list; for a tab change, switching to other tabs is
					// allowed again.
					case 1:
        			// Delete the records of the current filter
						deleteAllMedicalRecordsByUploadState(isNotUploaded);
						onStart();
						mAfterShowAlertDialogFlag = false;
        				if (viewLeavePage == TDLinkEnum.LeavePageState.Tab)
						{
        				// 清空資料時 允許切換至其他分頁
        					((ItemListActivity) getActivity()).cancelItemSelected(-1, true);
						}
			break;
					}
				}
            });
        
        // Mark that we are in process of adding the dialog to host fragment.
        mAfterShowAlertDialogFlag = true;
    	alertDialog.show(getChildFragmentManager(), "SavedAndExitFragment");
    }
    
    /**
     * For the Back state this navigates up to ItemListActivity; other states do nothing.
     */
    private void afterShowAlertDialog(TDLinkEnum.LeavePageState viewLeavePage, int messageResourceId, Object buttonStringIds)
    {
    	if (viewLeavePage == TDLinkEnum.LeavePageState.Back)
		{
			NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(), ItemListActivity.class));
		}
    }
    
    /**
     * Orders records by measure time, oldest first; equal times compare as 0.
     */
    Comparator<AllMedicalRecord> timeComparator = new Comparator<AllMedicalRecord>() {
		public int compare(AllMedicalRecord arg0, AllMedicalRecord arg1) {
			if (arg0.getMeasureDateTime() > arg1.getMeasureDateTime())
				return 1;
			else if (arg0.getMeasureDateTime() < arg1.getMeasureDateTime())
				return -1;
			else
				return 0;
		}
	};
	
	/**
	 * Orders by patient ID using String.compareTo, which is case-sensitive.
	 */
	Comparator<AllMedicalRecord> pidComparator = new Comparator<AllMedicalRecord>() {
		public int compare(AllMedicalRecord arg0, AllMedicalRecord arg1) {
			return arg0.getPatientId().compareTo(arg1.getPatientId());
		}
	};
	
	/**
	 * Orders by nurse ID using the same case-sensitive string comparison.
	 */
	Comparator<AllMedicalRecord> nurseComparator = new Comparator<AllMedicalRecord>() {
		public int compare(AllMedicalRecord arg0, AllMedicalRecord arg1) {
			return arg0.getNurseId().compareTo(arg1.getNurseId());
		}
	};
    
}
