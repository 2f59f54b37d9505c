/*
 * Base class for table access objects: it holds an open SQLiteDatabase and one table name, and
 * gives subclasses helpers that turn column maps into ContentValues and equality-only WHERE
 * clauses before passing them to the platform's insert, update and delete calls. Built conditions
 * are always joined with AND. Raw queries and custom delete clauses bypass that builder and bind
 * their own arguments.
 */
package com.cyrobex.tdlink.cs.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDao {
	protected SQLiteDatabase mDb;
	/**
	 * The table that insert, update and both delete helpers act on; deleteAll(String) and
	 * findByRawQuery name their own target instead.
	 */
	protected final String mTableName;

	public AbstractDao(SQLiteDatabase db, String tableName) {
		mDb = db;
		mTableName = tableName;
	}
	
	/* ------------------Public API-------------------- */

	public void deleteAll() {
		// A null where clause makes SQLiteDatabase.delete remove every row in the table.
		mDb.delete(mTableName, null, null);
	}
	
	public void deleteAll(String tableName) {
		mDb.delete(tableName, null, null);
	}

	/* ------------------Private Method------------------- */

	private ContentValues convertFieldValueToContentValues(
			Map<String, Object> fieldValue) {
		ContentValues contentValues = new ContentValues();

		Set<String> keySet = fieldValue.keySet();
		Iterator<String> iterator = keySet.iterator();

		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = fieldValue.get(key);
			// A null value becomes SQL NULL through putNull instead of the column being left out.
			if (null == value) {
				contentValues.putNull(key);
				continue;
			}

			// Values of any type not listed in this chain, such as Character, match no branch and
			// are silently dropped, so that column is missing from the insert or update.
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
	
	private String[] convertToWhereClauseAndWhereArgs(
			Map<String, String> conditions, StringBuilder whereClause) {
		int conditionSize = conditions.size();
		String[] whereArgs = new String[conditionSize];

		// " 1 = 1 " lets every condition start with AND, and an empty map yields a clause matching
		// all rows. For example, {id:"5"} becomes " 1 = 1  AND id = ? " with args ["5"]. Keys go
		// into the SQL text unbound, and only values are bound.
		whereClause.append(" 1 = 1 ");

		Set<String> keySet = conditions.keySet();
		Iterator<String> iterator = keySet.iterator();
		int index = 0;
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = conditions.get(key);
			whereClause.append(" AND " + key + " = ? ");
			// The args fill in the same iteration order as the appended placeholders, so each ?
			// lines up with its value.
			whereArgs[index] = value;
			index++;
		}

		return whereArgs;
	}

	/* ------------------Protected Method------------------- */

	protected String convertColumns(List<String> columns) {
		int listSize = columns.size();
		String ret = "";
		int index = 0;

		Iterator<String> iterator = columns.iterator();
		while (iterator.hasNext()) {
			ret += iterator.next();

			// The separator is skipped after the last item, so ["a","b","c"] gives "a, b, c" and
			// an empty list gives "".
			if (index < listSize - 1) {
				ret += ", ";
			}
			index++;
		}

		return ret;
	}

	protected int delete(Map<String, String> conditions) {
		
		StringBuilder whereClause = new StringBuilder();
		String[] whereArgs = convertToWhereClauseAndWhereArgs(conditions,
				whereClause);

		int effectedRows = mDb.delete(mTableName, whereClause.toString(),
				whereArgs);

		return effectedRows;
	}

	protected int delete(String sql, String[] args) {
		// The sql is a bare WHERE clause without the word WHERE; its ? marks are bound from args
		// in order.
		StringBuilder whereClause = new StringBuilder(sql);
		int effectedRows = mDb.delete(mTableName, whereClause.toString(), args);

		return effectedRows;
	}

	protected Cursor findByRawQuery(String sql, List<String> bindings) {
		// Null bindings pass null selection args, so the sql must then contain no ? marks.
		return mDb.rawQuery(sql, bindings == null ? null : bindings
				.toArray((new String[0])));
	}

	protected long insert(Map<String, Object> fieldValues) {
		long id;
		ContentValues contentValues = convertFieldValueToContentValues(fieldValues);
		// insertOrThrow throws SQLException on failure instead of returning -1, so a returned id
		// is always a real row ID.
		id = mDb.insertOrThrow(mTableName, null, contentValues);
		return id;
	}

	protected int update(Map<String, Object> fiedlValues,
			Map<String, String> conditions) {
		ContentValues contentValues = convertFieldValueToContentValues(fiedlValues);
		StringBuilder whereClause = new StringBuilder();
		String[] whereArgs = convertToWhereClauseAndWhereArgs(conditions,
				whereClause);
		// Returns the number of matching rows; an empty conditions map updates the whole table.
		int effectedRows = mDb.update(mTableName, contentValues,
				whereClause.toString(), whereArgs);
		return effectedRows;
	}

}
