/*
 * Reads stored measurement rows from the all_medical_record table through one shared instance,
 * created on the first getInstance call. loadRecords builds a parameterised query from a demo flag
 * and an upload-status flag, maps each row with the record DAO and returns the rows newest first;
 * the second DAO is only created here.
 */
package app.telehealth.upload;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.MedicalRecordDao2;
import app.db.dao.MedicalRecordDao;
import app.upload.model.MeterRecord;

import java.util.ArrayList;
import java.util.List;

public class MedicalRecordStore {
    public MedicalRecordDao recordDao;
    public MedicalRecordDao2 profileDao;
    public static MedicalRecordStore instance;
    public List<MeterRecord> loadRecords(boolean demo, boolean sync) {
        List<String> selectionArgs = new ArrayList<String>();

        String columnList = ((MedicalRecordDao)this.recordDao).joinColumns(((MedicalRecordDao)this.recordDao).getColumnNames());

        StringBuilder query = new StringBuilder();
        query.append(" SELECT " + columnList);
        query.append(" FROM all_medical_record");
        query.append(" WHERE 1 = 1 ");
        query.append(" AND isdemo = ? ");
        // The flags become the bind arguments "1" or "0", added in the same order as their
        // placeholders; rows inserted by MeterDataStore.importMeasurements get rec_status 0, so
        // sync false selects them.
        selectionArgs.add(demo ? "1" : "0");
        query.append(" AND rec_status = ? ");
        selectionArgs.add(sync ? "1" : "0");
        // Rows whose bg_value_4 is 3 are always left out, whatever the flags.
        query.append(" AND bg_value_4 != 3 ");
        // When two rows share m_datetime, the one with the higher _id comes first.
        query.append(" ORDER BY m_datetime DESC ,_id DESC ");

        Cursor recordCursor = ((MedicalRecordDao)this.recordDao).rawQuery(query.toString(), selectionArgs);

        List<MeterRecord> recordList = new ArrayList<MeterRecord>();
        while (recordCursor.moveToNext()) {
            recordList.add(((MedicalRecordDao)this.recordDao).toRecord(recordCursor));
        }
        recordCursor.close();

        return recordList;
    }

    public MedicalRecordStore(SQLiteDatabase database) {
        this.recordDao = new MedicalRecordDao(database);
        this.profileDao = new MedicalRecordDao2(database);
    }

    /**
     * Later calls return the first instance, and their database argument has no effect.
     */
    public static synchronized MedicalRecordStore getInstance(SQLiteDatabase database, boolean demo) {
        if (MedicalRecordStore.instance == null) {
            MedicalRecordStore.instance = new MedicalRecordStore(database);
        }
        return MedicalRecordStore.instance;
    }
}
