/*
 * Binds the generic TableDao insert, update and delete helpers to the setting table.
 */
package app.db.dao;

import android.database.sqlite.SQLiteDatabase;

public class SettingDao extends TableDao {

    public SettingDao(SQLiteDatabase database) {
        super(database, "setting");
    }
}
