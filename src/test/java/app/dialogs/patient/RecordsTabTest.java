/*
 * Checks the records tab of the main screen in a wide landscape configuration. Rows are inserted
 * through MedicalRecordDao before the screen opens, then listed, filtered, sorted, opened and
 * deleted through the tab's controls. setUp clears the store singletons, builds dao on the
 * helper's writable database and stores the EULA and login flags. Each test saves its rows with
 * save, opens the tab with openRecordsTab, and compares what the list shows, read by shown, with
 * the table contents read by inDatabase. Confirm dialogs are found by tag in the records
 * fragment's child fragment manager.
 */
package app.dialogs.patient;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.db.dao.MedicalRecordDao;
import app.net.tls.TeleHealthDbHelper;
import app.telehealth.upload.ConfigStore;
import app.telehealth.upload.MedicalRecordStore;
import app.util.BluetoothHelper;
import com.cyrobex.tdlink.cs.AppHost;
import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The records tab: rows saved in all_medical_record, listed, filtered, sorted, opened and deleted
 * through the tab's own controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RecordsTabTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MedicalRecordDao dao;
    private ItemListActivity activity;
    private RecordFragment records;

    @Before
    public void setUp() {
        TeleHealthDbHelper.instance = null;
        MedicalRecordStore.instance = null;
        ConfigStore.sInstance = null;
        // dao keeps this database handle for the whole test, even after bindRealServices later
        // clears the singleton for the activity.
        dao = new MedicalRecordDao(TeleHealthDbHelper.getInstance(context).getWritableDatabase());
        // What EulaDialogFragment and a successful login store
        BluetoothHelper.putPreference(context, "EULA_CONFIRMED", true);
        BluetoothHelper.putPreference(context, "LOGIN_STATUS", true);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Closes whichever helper is the singleton at the end; after openRecordsTab, that is the
        // one the activity used.
        TeleHealthDbHelper.instance.close();
        AppHost.endMonitorThreads();
    }

    // A row as the measure tab saves a manual entry: every column filled, device MANUAL, unused values 0
    private int save(String patientId, long time, int recStatus) {
        HashMap<String, Object> row = new HashMap<>();
        // Every column gets a value so the insert looks like a full manual row: a name containing
        // _device_, such as bp_device_type, gets MANUAL, and any other, such as bg_value_1, gets
        // 0.
        for (String column : dao.getColumnNames()) {
            row.put(column, column.contains("_device_") ? "MANUAL" : (Object) 0);
        }
        // _id is left out so the database assigns it; that id, cast to int, is what save returns.
        row.remove("_id");
        row.put("raw_data", null);
        row.put("m_datetime", time);
        row.put("bp_datetime", time);
        row.put("nurse_id", "N1");
        row.put("patient_id", patientId);
        row.put("bp_value_1", 120.0);
        row.put("bp_value_2", 80.0);
        row.put("bp_value_3", 70.0);
        // rec_status decides which filter lists the row: in these tests, 0 rows appear in the
        // default and not-uploaded views and 1 rows in the uploaded one.
        row.put("rec_status", recStatus);
        return (int) dao.insert(row);
    }

    private void openRecordsTab() {
        AppHost.bindRealServices();
        // setup() runs create, start and resume; the ib_record click then switches to the records
        // tab.
        activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        activity.findViewById(R.id.ib_record).performClick();
        ShadowLooper.idleMainLooper();
        records = (RecordFragment) activity.getSupportFragmentManager().findFragmentByTag("ItemDetailRecordFragment");
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    // The patient ids the list shows, top to bottom
    private List<String> shown() {
        // Idles first so any list refresh posted by a click or a delete is drawn before the
        // children are read.
        ShadowLooper.idleMainLooper();
        List<String> patients = new ArrayList<>();
        // Reads only the child views the ListView has laid out and skips rows whose pid text is
        // empty, giving the visible patient ids from top to bottom.
        for (int i = 0; i < records.recordList.getChildCount(); i++) {
            String pid = ((TextView) records.recordList.getChildAt(i).findViewById(R.id.tv_content_pid)).getText().toString();
            if (!pid.isEmpty()) patients.add(pid);
        }
        return patients;
    }

    private List<String> inDatabase() {
        List<String> patients = new ArrayList<>();
        // Ordered by _id, which follows insertion order, so the expected lists match the order of
        // the save calls.
        Cursor cursor = dao.rawQuery("SELECT patient_id FROM all_medical_record ORDER BY _id", new ArrayList<String>());
        while (cursor.moveToNext()) patients.add(cursor.getString(0));
        cursor.close();
        return patients;
    }

    private SaveAndExitDialogFragment confirmDialog(Fragment host) {
        return (SaveAndExitDialogFragment) host.getChildFragmentManager().findFragmentByTag("SavedAndExitFragment");
    }

    @Test
    public void filtersShowAllUploadedOrOnlyNotUploadedRows() {
        save("P1", 1700000000000L, 0);
        save("P2", 1700000100000L, 1);
        openRecordsTab();
        TextView firstBp = records.recordList.getChildAt(0).findViewById(R.id.tv_content_bp);
        // The default view lists only the status 0 row.
        assertEquals(Arrays.asList("P1"), shown());
        // bp_value_1, 2 and 3 of the top row, joined as 120/80/70.
        assertEquals("120/80/70", firstBp.getText().toString());

        click(records.getView(), R.id.tv_all);
        assertEquals(Arrays.asList("P1", "P2"), shown());
        // The all view counts both rows, shown as (2).
        assertEquals("(2)", records.allCount.getText().toString());
        click(records.getView(), R.id.tv_uploaded_cnt);
        assertEquals(Arrays.asList("P2"), shown());
        click(records.getView(), R.id.iv_not_upload);
        assertEquals(Arrays.asList("P1"), shown());
        // Once that filter is chosen, the not-uploaded label takes the sort_not_uploaded colour.
        assertEquals(context.getColor(R.color.sort_not_uploaded), records.notUploadedLabel.getCurrentTextColor());
    }

    @Test
    public void choosingAnotherOrderReversesTheList() {
        save("B", 1700000000000L, 0);
        save("A", 1700000100000L, 0);
        openRecordsTab();
        // B was saved first and with the earlier time, so the default order puts it on top.
        assertEquals(Arrays.asList("B", "A"), shown());

        records.orderByButton.performClick();
        // Item 1 of the order wheel is patient id; choosing it sets the button text and puts A
        // before B.
        records.orderByButton.wheelView.itemsLayout.getChildAt(1).performClick();
        assertEquals(context.getString(R.string.patient_id), records.orderByButton.getText().toString());
        assertEquals(Arrays.asList("A", "B"), shown());
    }

    @Test
    public void anOpenedRecordIsDeletedOnlyAfterYes() {
        save("P1", 1700000000000L, 0);
        save("P2", 1700000100000L, 0);
        openRecordsTab();
        ListView list = records.recordList;

        // Clicking position 1, the second row, opens P2 in MeasureRemoveFragment.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        MeasureRemoveFragment opened = (MeasureRemoveFragment) records.getChildFragmentManager().findFragmentByTag("MeasureRemoveFragment");
        assertEquals("P2", opened.pidText.getText().toString());
        // Only the text before the first comma is compared: the blood pressure shows 120/80 with
        // the mmHg unit and leaves out bp_value_3.
        assertEquals(context.getString(R.string.bp) + ": 120/80 " + context.getString(R.string.mmhg), opened.bpResultText.getText().toString().split(",")[0]);
        // A status 0 row shows its upload status in the not_uploaded colour.
        assertEquals(context.getColor(R.color.not_uploaded), opened.uploadStatusText.getCurrentTextColor());
        click(opened.getView(), R.id.btn_remove);
        // Cancel in the confirm dialog leaves both the table and the list unchanged.
        click(confirmDialog(records).getView(), R.id.btn_cancel);
        assertEquals(Arrays.asList("P1", "P2"), inDatabase());
        assertEquals(Arrays.asList("P1", "P2"), shown());

        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        opened = (MeasureRemoveFragment) records.getChildFragmentManager().findFragmentByTag("MeasureRemoveFragment");
        click(opened.getView(), R.id.btn_remove);
        // Yes removes P2 from the table and from the list.
        click(confirmDialog(records).getView(), R.id.btn_yes);
        assertEquals(Arrays.asList("P1"), inDatabase());
        assertEquals(Arrays.asList("P1"), shown());
    }

    @Test
    public void bulkDeleteRemovesOnlyTheRowsOfTheChosenFilter() {
        save("P1", 1700000000000L, 0);
        save("P2", 1700000100000L, 1);
        save("P3", 1700000200000L, 1);
        openRecordsTab();
        // Switches to the uploaded filter, which lists P2 and P3, the status 1 rows.
        click(records.getView(), R.id.tv_uploaded);

        // With no record opened, the tab's remove button deletes every row of the current filter
        // once confirmed.
        click(records.getView(), R.id.btn_remove);
        click(confirmDialog(records).getView(), R.id.btn_yes);
        assertEquals(Arrays.asList("P1"), inDatabase());
        // The uploaded view is now empty, while the status 0 row P1 stays in the table.
        assertEquals(Arrays.asList(), shown());
    }
}
