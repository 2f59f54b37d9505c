/*
 * Gives the meter profile tables the generic TableDao operations and counts their rows, either all
 * of them or only those for one device MAC. The isDemo flag given at construction picks the demo
 * or live table, and both the superclass tableName and the count query use that same choice.
 */
package app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MeterProfileDao extends TableDao {

    /**
     * HistoryFragment reads this to pick the table for its own meter query, so it must agree with
     * the table name passed to the superclass.
     */
    public boolean isDemo;

    public MeterProfileDao(SQLiteDatabase database, boolean isDemo) {
        super(database, isDemo ? "demo_meter_profile" : "meter_profile");
        this.isDemo = isDemo;
    }

    public int countMeters(String deviceMac) {

        List<String> queryParams = new ArrayList<>();

        List<String> columns = new ArrayList<>();
        columns.add(" COUNT(*) AS _count");
        String sql = joinColumns(columns);

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(" SELECT " + sql);
        queryBuilder.append(" FROM " + (isDemo ? "demo_meter_profile" : "meter_profile"));
        // WHERE 1 = 1 lets the optional filter always begin with AND; a null or empty MAC adds no
        // filter and counts every row.
        queryBuilder.append(" WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(deviceMac)) {
            queryBuilder.append(" AND device_mac = ? ");
            queryParams.add(deviceMac);
        }

        Cursor cursor = rawQuery(queryBuilder.toString(), queryParams);
        cursor.moveToFirst();

        int count = 0;
        // COUNT(*) without GROUP BY returns exactly one row, so count is normally read here; 0
        // stays only if no row comes back.
        if (cursor.getCount() > 0) {
            int index = cursor.getColumnIndexOrThrow("_count");
            count = cursor.getInt(index);
        }
        cursor.close();

        return count;
    }
}
