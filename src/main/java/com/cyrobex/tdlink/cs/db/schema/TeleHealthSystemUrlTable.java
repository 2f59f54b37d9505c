/*
 * Names the tele_health_system_url columns read by TeleHealthSystemURLDao. The encryption column
 * holds an integer flag read as true only when it is 1, and encryption_key holds raw bytes.
 */
package com.cyrobex.tdlink.cs.db.schema;

import android.provider.BaseColumns;

public final class TeleHealthSystemUrlTable implements BaseColumns {
    private TeleHealthSystemUrlTable() {
    }

    public static final String TABLE_NAME = "tele_health_system_url";
    public static final String SITE_NAME = "site_name";
    public static final String URL = "url";
    public static final String ENCRYPTION = "encryption";
    public static final String ENCRYPTION_KEY = "encryption_key";
    public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
}
