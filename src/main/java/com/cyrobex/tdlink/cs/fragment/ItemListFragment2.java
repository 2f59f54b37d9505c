package com.cyrobex.tdlink.cs.fragment;

import androidx.fragment.app.Fragment;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import app.dialogs.patient.SaveAndExitDialogFragment;
import app.util.BluetoothHelper;

import com.cyrobex.tdlink.cs.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Bottom tab bar with a logo button and four tabs: 0 measure, 1 record, 2 setting, 3 exit.
 * activatedPosition holds the highlighted tab, or ListView.INVALID_POSITION (-1) when none. The
 * code uses -1 and INVALID_POSITION interchangeably, so the two must stay equal.
 */
public class ItemListFragment2 extends Fragment {

    // The current activated item position.
    public int activatedPosition = ListView.INVALID_POSITION;
    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface OnTabListener {
        /**
         * Callback when user click the tab
         * @param position The position index of the tab clicked
         */
        public void onTabSelected(int position);
        /**
         * Callback when user re-click the tab (when tab is already selected)
         * @param position The position index of the tab clicked
         */
        public void onTabReselected(int position);
    }
    // Dummy TabListener that's used when no activity is attached.
    public static OnTabListener emptyTabListener = new OnTabListener() {
        @Override
        public void onTabSelected(int position) { }
        @Override
        public void onTabReselected(int position) { }
    };
    // The fragment's callback interface.
    public OnTabListener tabListener = emptyTabListener;

    public ImageView logoButton;
    public ImageView measureButton;
    public ImageView recordButton;
    public ImageView settingButton;
    public ImageView exitButton;
    /**
     * All five buttons share this listener. The logo button only opens the about dialog and
     * returns early, so it never changes the highlighted tab or calls tabListener.
     */
    public View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = -1;
            switch(view.getId()) {
                case R.id.ib_logo:
                    String bldUUID = BluetoothHelper.readPreference(getActivity(),
                                        "iFORA_CS_UUID");
                    String uuidTextStr = String.format("UUID : %s", bldUUID);
                    SaveAndExitDialogFragment aboutDia
                        = SaveAndExitDialogFragment.newInstance(buildCopyrightText(ItemListFragment2.this),
                        uuidTextStr,
                        getString(R.string.ok), "", "");
                    aboutDia.show(getChildFragmentManager() , "SavedAndExitFragment");
                    return;
                case R.id.ib_measure:
                    position = 0;
                    break;
                case R.id.ib_record:
                    position = 1;
                    break;
                case R.id.ib_setting:
                    position = 2;
                    break;
                case R.id.ib_exit:
                    position = 3;
                    break;
                default:
                    position = -1;
                    break;
            }
            // A new tab is highlighted before the listener is told, so the listener already sees
            // the updated activatedPosition. A click on the current tab only reports a reselect.
            // Unknown view ids leave position at -1 and do nothing.
            if (position != -1 && activatedPosition != position) {
                highlightTab(position);
                tabListener.onTabSelected(position);
            } else if (position != -1 && activatedPosition == position) {
                tabListener.onTabReselected(position);
            }
        }
    };

    /**
     * Every button is routed through tabClickListener. The button fields stay null until this
     * runs, so setTabIcon, clickTab and highlightTab with a real position must not be called
     * before it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);
        logoButton = (ImageView) view.findViewById(R.id.ib_logo);
        measureButton = (ImageView) view.findViewById(R.id.ib_measure);
        recordButton = (ImageView) view.findViewById(R.id.ib_record);
        settingButton = (ImageView) view.findViewById(R.id.ib_setting);
        exitButton = (ImageView) view.findViewById(R.id.ib_exit);
        logoButton.setOnClickListener(tabClickListener);
        measureButton.setOnClickListener(tabClickListener);
        recordButton.setOnClickListener(tabClickListener);
        settingButton.setOnClickListener(tabClickListener);
        exitButton.setOnClickListener(tabClickListener);
        return view;
    }

    // Sets the icon of the tab at the given position (0 measure, 1 record, 2 setting, 3 exit).
    public final void setTabIcon(int tabPosition, int drawableResId) {
        // Positions outside 0..3 leave every icon unchanged.
        ImageView tab = null;
        switch(tabPosition) {
            case 0:
                tab = measureButton;
                break;
            case 1:
                tab = recordButton;
                break;
            case 2:
                tab = settingButton;
                break;
            case 3:
                tab = exitButton;
                break;
            default:
                return;
        }
        tab.setImageResource(drawableResId);
    }

    /**
     * Throws IllegalStateException unless the activity implements OnTabListener. Otherwise the
     * activity becomes tabListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof OnTabListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        tabListener = (OnTabListener) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The key is only written while a tab is highlighted, so its absence means no tab was
        // active.
        if (savedInstanceState != null
            && savedInstanceState.containsKey("activated_position")) {
            // Restore the previously serialized activated item position.
            activatedPosition = savedInstanceState.getInt("activated_position");
        } else {
            activatedPosition = ListView.INVALID_POSITION;
        }
    }

    /**
     * Clicks handled after this reach the no-op listener instead of the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the active callbacks interface to the dummy implementation.
        tabListener = emptyTabListener;
    }

    @Override
    public void onStart() {
        // highlightTab with the current position first resets that tab and then sets its selected
        // icon, so the selected icon wins.
        super.onStart();
        // Re-apply the highlight of the activated tab.
        if (activatedPosition != ListView.INVALID_POSITION) {
            highlightTab(activatedPosition);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored when no tab is active. The restore step reads a missing key as
        // INVALID_POSITION.
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt("activated_position", activatedPosition);
        }
    }

    /**
     * Given the current position or -1, this re-fires the click on the active tab.
     * activatedPosition is cleared first so the click counts as a new selection: highlightTab
     * skips the reset step, and tabListener gets onTabSelected instead of onTabReselected.
     * Example: tab 1 active, selectTab(1) gives onTabSelected(1). Any other position is only
     * highlighted, and the listener is not told.
     */
    public void selectTab(int tabPosition) {
        if (tabPosition == activatedPosition || tabPosition == -1) {
            switch(activatedPosition) {
                case 0:
                    activatedPosition = -1;
                    tabClickListener.onClick(measureButton);
                    break;
                case 1:
                    activatedPosition = -1;
                    tabClickListener.onClick(recordButton);
                    break;
                case 2:
                    activatedPosition = -1;
                    tabClickListener.onClick(settingButton);
                    break;
                case 3:
                    activatedPosition = -1;
                    tabClickListener.onClick(exitButton);
                    break;
                default:
                    return;
            }
        } else if (activatedPosition!= tabPosition) {
            highlightTab(tabPosition);
        }
    }
    /**
     * Acts like a user tap, so it runs tabClickListener and its listener callbacks. Positions
     * outside 0..3 are ignored.
     */
    public final void clickTab(int tabPosition) {
        ImageView tab = null;
        switch(tabPosition) {
            case 0:
                tab = measureButton;
                break;
            case 1:
                tab = recordButton;
                break;
            case 2:
                tab = settingButton;
                break;
            case 3:
                tab = exitButton;
                break;
            default:
                return;
        }
        tab.performClick();
    }

    /**
     * The order matters: the old tab's icon is reset using activatedPosition before that field is
     * overwritten. Example: tab 0 active, highlightTab(2) gives tab 0 tab_measurement, gives tab 2
     * tab_setting_selected, and sets activatedPosition to 2. Passing -1 changes nothing.
     */
    public final void highlightTab(int tabPosition) {
        if (tabPosition != -1) {
            if (activatedPosition !=  ListView.INVALID_POSITION) {
                // The default here covers position 0.
                int tabRes = R.drawable.tab_measurement;
                switch(activatedPosition) {
                    case 1:
                        tabRes = R.drawable.tab_data;
                        break;
                    case 2:
                        tabRes = R.drawable.tab_setting;
                        break;
                    case 3:
                        tabRes = R.drawable.tab_exit;
                        break;
                    default:
                        break;
                }
                // Reset the previously active tab to its normal icon
                setTabIcon(activatedPosition, tabRes);
            }

            if (tabPosition !=  ListView.INVALID_POSITION) {
                // The default here covers position 0.
                int tabRes = R.drawable.tab_measurement_selected;
                switch(tabPosition) {
                    case 1:
                        tabRes = R.drawable.tab_data_selected;
                        break;
                    case 2:
                        tabRes = R.drawable.tab_setting_selected;
                        break;
                    case 3:
                        tabRes = R.drawable.tab_exit_selected;
                        break;
                    default:
                        break;
                }
                // Show the selected icon on the new tab
                setTabIcon(tabPosition, tabRes);
                // Highlight the selected item.
                activatedPosition = tabPosition;
            }
        }
    }

    public static String buildCopyrightText(ItemListFragment2 theFragment) {
        Locale locale = theFragment.getActivity().getResources().getConfiguration().locale;
        String nowDate = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String copyrightText = theFragment.getActivity().getString(R.string.copyright);
        String versionStr = "";
        PackageManager packageManager = theFragment.getActivity().getPackageManager();
        try {
            versionStr = packageManager.getPackageInfo(theFragment.getActivity().getPackageName(),
                0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        int versionCode = -1;
        try {
            versionCode = packageManager.getPackageInfo(theFragment.getActivity().getPackageName(),
                0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        copyrightText = String.format(copyrightText, nowDate, versionStr, versionCode);
        return Html.fromHtml(copyrightText).toString();
    }

}
