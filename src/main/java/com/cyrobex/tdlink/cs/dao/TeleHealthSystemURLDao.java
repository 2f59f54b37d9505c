/*
 * Reads the telehealth site list: a site name, a URL, an encryption flag and key bytes for each
 * row. The one query selects all rows with no filter and maps each into a TeleHealthSystemUrl. It
 * returns them in a new list that is empty, not null, when the table has no rows.
 */
package com.cyrobex.tdlink.cs.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.cs.db.schema.TeleHealthSystemUrlTable;
import com.cyrobex.tdlink.cs.model.TeleHealthSystemUrl;

import java.util.ArrayList;
import java.util.List;

public class TeleHealthSystemURLDao extends AbstractDao {

    public TeleHealthSystemURLDao(SQLiteDatabase db) {
        super(db, TeleHealthSystemUrlTable.TABLE_NAME);
    }

    public List<TeleHealthSystemUrl> findTeleHealthInfo() {
        Cursor c;
        // arg stays null because the query has no ? placeholders.
        List<String> arg = null;
        List<String> columns = new ArrayList<String>();
        List<TeleHealthSystemUrl> telehealthList = null;
        columns.add(TeleHealthSystemUrlTable._ID);
        columns.add(TeleHealthSystemUrlTable.SITE_NAME);
        columns.add(TeleHealthSystemUrlTable.URL);
        columns.add(TeleHealthSystemUrlTable.ENCRYPTION);
        columns.add(TeleHealthSystemUrlTable.ENCRYPTION_KEY);
        
        String sqlSelect = convertColumns(columns);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" SELECT " + sqlSelect);
        sqlBuilder.append(" FROM " + TeleHealthSystemUrlTable.TABLE_NAME);
        sqlBuilder.append(" WHERE 1 = 1 ");

        c = findByRawQuery(sqlBuilder.toString(), arg);
        telehealthList = new ArrayList<TeleHealthSystemUrl>();
        while (c.moveToNext()) {
            TeleHealthSystemUrl teleHealthSystemUrl = new TeleHealthSystemUrl();
            teleHealthSystemUrl.setId(c.getInt(c.getColumnIndexOrThrow(TeleHealthSystemUrlTable._ID)));
            teleHealthSystemUrl.setSiteName(c.getString(c.getColumnIndexOrThrow(TeleHealthSystemUrlTable.SITE_NAME)));
            teleHealthSystemUrl.setUrl(c.getString(c.getColumnIndexOrThrow(TeleHealthSystemUrlTable.URL)));
            // The flag is stored as an integer. Only 1 maps to true, so 0 or any other value, such
            // as 2, gives false.
            teleHealthSystemUrl.setEncryption(c.getInt(c.getColumnIndexOrThrow(TeleHealthSystemUrlTable.ENCRYPTION)) == 1);
            // The key is read as raw blob bytes, exactly as stored.
            teleHealthSystemUrl.setEncryptionKey(c.getBlob(c.getColumnIndexOrThrow(TeleHealthSystemUrlTable.ENCRYPTION_KEY)));
            telehealthList.add(teleHealthSystemUrl);
        }
        c.close();
        return telehealthList;
    }

    
}
