/*
 * Defines the SQLite schema, its seed rows and its later column additions as string constants,
 * plus fixed tables of telehealth upload sites. CREATE_TABLES_SQL builds six tables.
 * DEFAULT_SETTING_SQL then fills the setting table with string-typed defaults. ALTER_TABLE_SQL and
 * INSERT_SETTING_SQL hold one statement per entry for extending a database that already exists.
 * meter_profile and demo_meter_profile share one layout with device_mac UNIQUE, so each table
 * holds at most one profile per MAC. Setting names and values here match PreferenceKey,
 * PreferenceDefaultValue and the value-type codes in TDLinkConst, so a change in one place needs
 * the same change in the others.
 */
package com.cyrobex.tdlink.cs.constant;

import java.util.Arrays;
import java.util.List;

/**
 * Holds only static final members. The String and int constants are compile-time constants, copied
 * into callers when those are compiled. The arrays and the key list are single shared objects, and
 * since final fixes only the reference, any caller can overwrite their elements.
 */
public class DbConst {
	public static final String DATABASE_NAME = "TDLink.db";
	/**
	 * Every CREATE below uses IF NOT EXISTS, so a database that already has its tables gains
	 * nothing from CREATE_TABLES_SQL; new columns and unit settings reach it only through
	 * ALTER_TABLE_SQL and INSERT_SETTING_SQL. Each ALTER entry adds exactly one column, and SQLite
	 * rejects adding a column that already exists. Each added setting name must also be new,
	 * because conf_name is UNIQUE. For both reasons those arrays can run only once per database.
	 */
	public static final int DATABASE_VERSION = 6;
	/**
	 * Six CREATE TABLE IF NOT EXISTS statements are joined in one string, so whatever runs it must
	 * accept several statements per call. The runs of spaces and tabs inside the literals are
	 * plain SQL whitespace. medical_record keeps one reading per row, with its kind in m_type.
	 * all_medical_record keeps one row holding an mtype, datetime, device id, device type and five
	 * values for each of the bp, bg, ws, tm and po prefixes, plus nurse_id, patient_id, height and
	 * resp_rate. In both tables value_5 alone may be NULL, while values 1 to 4 default to 0.
	 */
	public static final String CREATE_TABLES_SQL =
			" CREATE TABLE IF NOT EXISTS medical_record ("
					+ " _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
					+ " m_type INTEGER          NOT NULL DEFAULT 0,"
					+ " m_datetime INTEGER          NOT NULL,"
					+ " value_1 REAL             NOT NULL DEFAULT 0,"
					+ " value_2 REAL             NOT NULL DEFAULT 0,"
					+ " value_3 REAL             NOT NULL DEFAULT 0,"
					+ " value_4 REAL             NOT NULL DEFAULT 0,"
					+ " value_5 REAL             DEFAULT 0,"
					+ " measure_slot INTEGER,"
					+ " meter_profile_id INTEGER          NOT NULL,"
					+ " meter_device_id TEXT		        NOT NULL,"
					+ " raw_data TEXT,"
					+ " rec_status INTEGER          NOT NULL DEFAULT 0,"
					+ "		                   isdemo INTEGER          NOT NULL DEFAULT 0 );"
					+ "                       CREATE TABLE IF NOT EXISTS all_medical_record ("
					+ " _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
					+ " bp_mtype INTEGER          NOT NULL,"
					+ " bg_mtype INTEGER          NOT NULL,"
					+ " ws_mtype INTEGER          NOT NULL,"
					+ " tm_mtype INTEGER          NOT NULL,"
					+ " po_mtype INTEGER          NOT NULL,"

					+ " m_datetime INTEGER          NOT NULL,"
					+ " bp_datetime INTEGER          NOT NULL,"
					+ " bg_datetime INTEGER          NOT NULL,"
					+ " ws_datetime INTEGER          NOT NULL,"
					+ " tm_datetime INTEGER          NOT NULL,"
					+ " po_datetime INTEGER          NOT NULL,"

					+ " bp_device_id INTEGER          NOT NULL,"
					+ "								   bg_device_id INTEGER          NOT NULL,"
					+ "								   ws_device_id INTEGER          NOT NULL,"
					+ "								   tm_device_id INTEGER          NOT NULL,"
					+ "								   po_device_id INTEGER          NOT NULL,"

					+ "								   bp_device_type TEXT	            NOT NULL,"
					+ "								   bg_device_type TEXT             NOT NULL,"
					+ "								   ws_device_type TEXT             NOT NULL,"
					+ "								   tm_device_type TEXT             NOT NULL,"
					+ "								   po_device_type TEXT             NOT NULL,"

					+ "								   nurse_id TEXT   	        NOT NULL,"
					+ " patient_id TEXT	            NOT NULL,"

					+ " height REAL	            NOT NULL,"
					+ " resp_rate INTEGER          NOT NULL,"

					+ " bp_value_1 REAL             NOT NULL DEFAULT 0,"
					+ " bp_value_2 REAL             NOT NULL DEFAULT 0,"
					+ " bp_value_3 REAL             NOT NULL DEFAULT 0,"
					+ " bp_value_4 REAL             NOT NULL DEFAULT 0,"
					+ " bp_value_5 REAL             DEFAULT 0,"

					+ " bg_value_1 REAL             NOT NULL DEFAULT 0,"
					+ " bg_value_2 REAL             NOT NULL DEFAULT 0,"
					+ " bg_value_3 REAL             NOT NULL DEFAULT 0,"
					+ " bg_value_4 REAL             NOT NULL DEFAULT 0,"
					+ " bg_value_5 REAL             DEFAULT 0,"

					+ " ws_value_1 REAL             NOT NULL DEFAULT 0,"
					+ " ws_value_2 REAL             NOT NULL DEFAULT 0,"
					+ " ws_value_3 REAL             NOT NULL DEFAULT 0,"
					+ " ws_value_4 REAL             NOT NULL DEFAULT 0,"
					+ " ws_value_5 REAL             DEFAULT 0,"

					+ " tm_value_1 REAL             NOT NULL DEFAULT 0,"
					+ " tm_value_2 REAL             NOT NULL DEFAULT 0,"
					+ " tm_value_3 REAL             NOT NULL DEFAULT 0,"
					+ " tm_value_4 REAL             NOT NULL DEFAULT 0,"
					+ " tm_value_5 REAL             DEFAULT 0,"

					+ " po_value_1 REAL             NOT NULL DEFAULT 0,"
					+ " po_value_2 REAL             NOT NULL DEFAULT 0,"
					+ " po_value_3 REAL             NOT NULL DEFAULT 0,"
					+ " po_value_4 REAL             NOT NULL DEFAULT 0,"
					+ " po_value_5 REAL             DEFAULT 0,"

					+ " measure_slot INTEGER,"
					+ " meter_profile_id INTEGER          NOT NULL,"
					+ " raw_data TEXT,"
					+ " rec_status INTEGER          NOT NULL DEFAULT 0,"
					+ "		                   isdemo INTEGER          NOT NULL DEFAULT 0 );"
					+ "                       CREATE TABLE IF NOT EXISTS setting ("
					+ " _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
					+ " conf_name TEXT             NOT NULL UNIQUE,"
					+ " conf_value_type INTEGER          NOT NULL,"
					+ " conf_int_value INTEGER,"
					+ " conf_str_value TEXT,"
					+ " conf_ft_value REAL,"
					+ " conf_byte_value BLOB );"
					+ "                       CREATE TABLE IF NOT EXISTS meter_profile ("
					+ " _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
					+ " device_type TEXT             NOT NULL,"
					+ " device_id TEXT             NOT NULL,"
					+ " device_mac TEXT             NOT NULL UNIQUE,"
					+ " last_import BLOB );"
					+ "                       CREATE TABLE IF NOT EXISTS demo_meter_profile ("
					+ " _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
					+ " device_type TEXT             NOT NULL,"
					+ " device_id TEXT             NOT NULL,"
					+ " device_mac TEXT             NOT NULL UNIQUE,"
					+ " last_import BLOB );"
					+ "                       CREATE TABLE IF NOT EXISTS tele_health_system_url ("
					+ " _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
					+ " site_name TEXT             NOT NULL,"
					+ " url TEXT             NOT NULL,"
					+ " encryption INTEGER          NOT NULL DEFAULT 1,"
					+ "                        encryption_key BLOB );";

	/**
	 * Inserts one row per setting, each with conf_value_type 1, which
	 * TDLinkConst.SETTING_CONF_VALUE_TYPE_STRING names, so the value sits in conf_str_value and
	 * the int, float and blob columns stay NULL. conf_name is UNIQUE, so running this a second
	 * time on the same table fails at the first duplicate name, AUTO_UPLOAD. The names equal
	 * PreferenceKey constants, and the values equal PreferenceDefaultValue strings, such as '1'
	 * for DEL_AFTER_IMPORT and '0' for every unit.
	 */
	public static final String DEFAULT_SETTING_SQL =
			" INSERT INTO setting "
					+ " ( conf_name, conf_value_type, conf_str_value)  VALUES('AUTO_UPLOAD', 1, '1');"
					+ " INSERT INTO setting "
					+ " ( conf_name, conf_value_type, conf_str_value)  VALUES('DEL_AFTER_IMPORT', 1, '1');"
					+ " INSERT INTO setting "
					+ " ( conf_name, conf_value_type, conf_str_value)  VALUES('DEL_AFTER_UPLOAD', 1, '1');"
					+ " INSERT INTO setting "
					+ " ( conf_name, conf_value_type, conf_str_value)  VALUES('HEIGHT_UNIT', 1, '0');"
					+ " INSERT INTO setting "
					+ " ( conf_name, conf_value_type, conf_str_value)  VALUES('WEIGHT_UNIT', 1, '0');"
					+ " INSERT INTO setting "
					+ " ( conf_name, conf_value_type, conf_str_value)  VALUES('GLUCOSE_UNIT', 1, '0');"
					+ " INSERT INTO setting "
					+ " ( conf_name, conf_value_type, conf_str_value)  VALUES('PRESSURE_UNIT', 1, '0');"
					+ " INSERT INTO setting "
					+ " ( conf_name, conf_value_type, conf_str_value)  VALUES('TM_UNIT', 1, '0');";

	// The four TELE_HEALTH_* tables are parallel arrays indexed by site; a null key means the site is not encrypted.
	public static final String [] TELE_HEALTH_URLS = { "http://telehealth.vendor-us.example/DeliverData/GatewayAPI.aspx",
            "http://telehealth.vendor-ch.example/DeliverData/GatewayAPI.aspx",
            "http://203.0.113.10/DeliverData/GatewayAPI.aspx",
            "http://care.partner-a.example/DeliverData/GetGatewayData.aspx",
            "http://telehealth.vendor-tw.example/DeliverData/GatewayAPI.aspx",
            "http://203.0.113.11/StagingTest/DeliverData/GatewayAPI.aspx",
            "http://telehealth.vendor-tw.example/DeliverData/GatewayAPI.aspx",
            "http://www.partner-b.example/DeliverData/GetGatewayData.aspx",
            "http://www.partner-b.example/site2/DeliverData/GetGatewayData.aspx",
            "http://gateway.partner-c.example:82/DeliverData/GetGatewayData.aspx",
            "http://gw.partner-d.example/PartnerBlood/DeliverData/GetGatewayData.aspx",
            "http://203.0.113.12/DeliverData/GetGatewayData.aspx",
            "http://203.0.113.13/DeliverData/GetGatewayData.aspx",
            "http://telehealth.vendor-ae.example/DeliverData/GatewayAPI.aspx",
			"http://gateway.partner-e.example/DeliverData/GatewayAPI.aspx",
			"https://telehealth.health-us.example/DeliverData/GatewayAPI.aspx",
			"https://demo.health-us.example/DeliverData/GatewayAPI.aspx",
			"https://test.health-us.example/DeliverData/GatewayAPI.aspx",
			"https://api.partner-f.example"};
	
	/**
	 * Holds one display name per entry of TELE_HEALTH_URLS at the same index, in the form the
	 * site_name column of tele_health_system_url takes. All four site arrays hold 19 entries, so
	 * adding a site means appending to each of them in the same position.
	 */
	public static final String [] TELE_HEALTH_SITE_NAMES = { "Vendor US", "Vendor Suisse", "Vendor China", "Vendor China 2",
            "Vendor Hong Kong", "test_site", "Vendor Taiwan", "Vendor Taiwan 2", "Vendor Taiwan 3", "Vendor Taiwan 4",
	  	    "Vendor Taiwan 5", "Vendor Taiwan 6", "Vendor Taiwan 7", "Vendor UAE", "Partner E",
			"Example Health US", "Example Health Demo", "Example Health Test", "Example Partner"};
	
	/**
	 * Each entry is a 1 or 0 for the encryption column. At every index the flag is 1 exactly where
	 * TELE_HEALTH_ENCRYPTION_KEYS holds a 16-byte array and 0 where it holds null, as at indexes
	 * 2, 7 and 8, so the two must be edited together.
	 */
	public static final int [] TELE_HEALTH_ENCRYPTIONS = { 1, 1, 0, 1, 1, 1, 1, 0, 0, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0};
	
	/**
	 * Each entry is a 16-byte array per encrypted site, in the form the encryption_key BLOB column
	 * takes. Arrays.asList returns a fixed-size list, so add or remove throws
	 * UnsupportedOperationException, but set and writes into the byte arrays succeed and change
	 * them for every reader.
	 */
	public static final List<byte[]> TELE_HEALTH_ENCRYPTION_KEYS = Arrays.asList(
			new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            null,
            new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			null, null,
			new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			null, null, null, null,
			new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			null);

	// Upgrade to version 7: the ketone, hct, hb, chol and ua columns of all_medical_record. An added
	// NOT NULL column needs a non-NULL default.
	public static final String [] ALTER_TABLE_SQL = {
			"ALTER TABLE all_medical_record ADD COLUMN ketone_datetime INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hct_datetime INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hb_datetime INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN chol_datetime INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN ua_datetime INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN ketone_device_id INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hct_device_id INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hb_device_id INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN chol_device_id INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN ua_device_id INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN ketone_device_type TEXT NOT NULL DEFAULT ''",
			"ALTER TABLE all_medical_record ADD COLUMN hct_device_type TEXT NOT NULL DEFAULT ''",
			"ALTER TABLE all_medical_record ADD COLUMN hb_device_type TEXT NOT NULL DEFAULT ''",
			"ALTER TABLE all_medical_record ADD COLUMN chol_device_type TEXT NOT NULL DEFAULT ''",
			"ALTER TABLE all_medical_record ADD COLUMN ua_device_type TEXT NOT NULL DEFAULT ''",
			"ALTER TABLE all_medical_record ADD COLUMN bg_value_6 REAL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN ketone_value_1 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN ketone_value_2 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN ketone_value_3 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN ketone_value_4 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN ketone_value_5 REAL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hct_value_1 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hct_value_2 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hct_value_3 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hct_value_4 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hct_value_5 REAL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hct_value_6 REAL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hb_value_1 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hb_value_2 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hb_value_3 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hb_value_4 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN hb_value_5 REAL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN chol_value_1 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN chol_value_2 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN chol_value_3 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN chol_value_4 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN chol_value_5 REAL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN ua_value_1 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN ua_value_2 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN ua_value_3 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN ua_value_4 REAL NOT NULL DEFAULT 0",
			"ALTER TABLE all_medical_record ADD COLUMN ua_value_5 REAL DEFAULT 0" };

	// Upgrade to version 7: the unit settings added with the new kinds.
	public static final String [] INSERT_SETTING_SQL = {
			" INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('KETONE_UNIT', 1, '0')",
			" INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('CHOL_UNIT', 1, '0')",
			" INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('UA_UNIT', 1, '0')" };
}
