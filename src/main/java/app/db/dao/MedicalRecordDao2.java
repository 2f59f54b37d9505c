/*
 * Binds the generic TableDao helpers to the medical_record table.
 */
package app.db.dao;

import android.database.sqlite.SQLiteDatabase;

public class MedicalRecordDao2 extends TableDao {

    public MedicalRecordDao2(SQLiteDatabase database) {
        super(database, "medical_record");
    }

}
