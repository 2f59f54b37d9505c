/*
 * Reads every row of tele_health_system_url into PendingUpload objects. Site name goes to title,
 * URL to text, the encryption column to the enabled flag and the encryption_key blob to bytes. The
 * TableDao base supplies column joining and query execution.
 */
package app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.upload.model.PendingUpload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SystemUrlDao extends TableDao {

    public SystemUrlDao(SQLiteDatabase database) {
        super(database, "tele_health_system_url");
    }

    public List<PendingUpload> loadSystemUrls() {
        List<PendingUpload> results = new ArrayList<>();

        List<String> columns = Arrays.asList("_id", "site_name", "url", "encryption", "encryption_key");
        String sql = " SELECT " + joinColumns(columns);
        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append(sql);
        queryBuilder.append(" FROM tele_health_system_url ");
        queryBuilder.append(" WHERE 1 = 1 ");

        // Null arguments suit this SQL because it has no ? placeholders; the cursor is walked once
        // and closed after the loop.
        Cursor cursor = rawQuery(queryBuilder.toString(), null);
        while (cursor.moveToNext()) {
            PendingUpload systemUrl = new PendingUpload();
            int index;
            index = cursor.getColumnIndexOrThrow("_id");
            cursor.getInt(index);

            index = cursor.getColumnIndexOrThrow("site_name");
            systemUrl.title = cursor.getString(index);

            index = cursor.getColumnIndexOrThrow("url");
            systemUrl.text = cursor.getString(index);

            index = cursor.getColumnIndexOrThrow("encryption");
            int encryption = cursor.getInt(index);
            // Only a stored 1 turns encryption on; any other integer gives false.
            systemUrl.enabled = encryption == 1;

            // Read the encryption key.
            index = cursor.getColumnIndexOrThrow("encryption_key");
            systemUrl.bytes = cursor.getBlob(index);

            results.add(systemUrl);
        }
        cursor.close();

        return results;
    }

}
