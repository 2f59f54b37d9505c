/*
 * Shared base for table access objects: each subclass passes a database and a table name, and
 * insert, update and delete turn column maps into ContentValues and equality WHERE clauses against
 * that table. rawQuery and joinColumns let subclasses build and run their own SELECT text with
 * positional String arguments.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

public abstract class TableDao {

    public final String tableName;
    public SQLiteDatabase database;

    public TableDao(SQLiteDatabase database, String tableName) {
        this.database = database;
        this.tableName = tableName;
    }

    /**
     * Each supported boxed type goes to the matching ContentValues.put overload, and null becomes
     * an explicit SQL NULL; a value of any other type matches no branch, so its column is left out
     * of the row.
     */
    public final ContentValues toContentValues(Map<String, Object> values) {
        ContentValues contentValues = new ContentValues();
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value == null) {
                contentValues.putNull(key);
                continue;
            }

            if (value instanceof Integer) {
                contentValues.put(key, (Integer) value);
            } else if (value instanceof Long) {
                contentValues.put(key, (Long) value);
            } else if (value instanceof String) {
                contentValues.put(key, (String) value);
            } else if (value instanceof Float) {
                contentValues.put(key, (Float) value);
            } else if (value instanceof byte[]) {
                contentValues.put(key, (byte[]) value);
            } else if (value instanceof Short) {
                contentValues.put(key, (Short) value);
            } else if (value instanceof Byte) {
                contentValues.put(key, (Byte) value);
            } else if (value instanceof Boolean) {
                contentValues.put(key, (Boolean) value);
            } else if (value instanceof Double) {
                contentValues.put(key, (Double) value);
            }
        }
        return contentValues;
    }

    /**
     * Appends ' 1 = 1 ' and then one ' AND col = ? ' per entry into the caller's builder, filling
     * the returned array in the same keySet order, so placeholder i always matches element i. An
     * empty map yields only ' 1 = 1 ' and an empty array, which matches every row. Example:
     * {name=a, id=5} gives ' 1 = 1  AND name = ?  AND id = ? ' with {a, 5}, in the map's iteration
     * order.
     */
    public final String[] buildWhereClause(Map<String, String> criteria, StringBuilder queryBuilder) {

        String[] conditions = new String[criteria.size()];
        queryBuilder.append(" 1 = 1 ");
        int index = 0;

        for (String columnName : criteria.keySet()) {
            String value = criteria.get(columnName);

            String condition = " AND " + columnName + " = ? ";
            queryBuilder.append(condition);
            conditions[index] = value;
            index++;
        }

        return conditions;
    }

    /**
     * A null list passes null selection arguments, which fits SQL without placeholders; the caller
     * must close the returned cursor.
     */
    public Cursor rawQuery(String sql, List<String> queryParams) {
        String[] queryParamsAsArray = queryParams == null ? null : queryParams.toArray(new String[0]);
        Cursor cursor = database.rawQuery(sql, queryParamsAsArray);
        return cursor;
    }

    /**
     * The separator goes only between items: [a, b, c] gives 'a, b, c', and an empty list gives an
     * empty string.
     */
    public String joinColumns(List<String> columnNames) {

        int colCount = columnNames.size();
        String sql = "";

        for (int i = 0, last = colCount - 1; i < colCount; i++) {
            String column = columnNames.get(i);

            sql = sql + column;
            if (i < last)
                sql = sql + ", ";
        }

        return sql;
    }

    /**
     * Returns the number of rows SQLiteDatabase.update changed; an empty criteria map updates
     * every row of the table.
     */
    public int update(Map<String, Object> data, Map<String, String> criteria) {

        ContentValues row = toContentValues(data);
        StringBuilder queryBuilder = new StringBuilder();
        String[] conditions = buildWhereClause(criteria, queryBuilder);

        return database.update(tableName, row, queryBuilder.toString(), conditions);
    }

    public int delete(Map<String, String> condition) {
        StringBuilder queryBuilder = new StringBuilder();
        String[] conditions = buildWhereClause(condition, queryBuilder);
        return database.delete(tableName, queryBuilder.toString(), conditions);
    }

    /**
     * insertOrThrow throws SQLException on failure instead of returning -1; otherwise the result
     * is the new row ID.
     */
    public long insert(Map<String, Object> data) {
        ContentValues row = toContentValues(data);
        return database.insertOrThrow(tableName, null, row);
    }
}
