/*
 * Forwards record lookups, counts and deletions to two DAOs built over one SQLiteDatabase: the
 * AllMedicalRecord methods go to AllMedicalRecordDao and the MedicalRecord methods go to
 * MedicalRecordDao. Every query takes an isDemo flag and hands it on with each call, so demo or
 * real records are chosen per call rather than fixed at construction. The two page-count methods
 * build on the count methods, using nine records per page.
 */
package com.cyrobex.tdlink.cs.service;

import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.cs.dao.AllMedicalRecordDao;
import com.cyrobex.tdlink.cs.dao.MedicalRecordDao;
import com.cyrobex.tdlink.cs.model.AllMedicalRecord;
import com.cyrobex.tdlink.cs.model.MedicalRecord;

import java.util.List;

/**
 * Data service.
 */
public class DataService {
    private static DataService sDataService;
    private AllMedicalRecordDao mAllMedicalRecordDao;
    private MedicalRecordDao mMedicalRecordDao;

    /**
     * Returns the instance created by the first call; later calls get that same object and their
     * db and demo arguments are ignored. The method is synchronized so concurrent first calls
     * cannot create two instances, though the public constructor still allows separate ones.
     */
    public static synchronized DataService newInstance(SQLiteDatabase db, boolean demo) {
        if (sDataService == null) {
            sDataService = new DataService(db, demo);
        }
        return sDataService;
    }

    public DataService(SQLiteDatabase db, boolean demo) {
        mAllMedicalRecordDao = new AllMedicalRecordDao(db);
        mMedicalRecordDao = new MedicalRecordDao(db);
    }

    public void insertAllMedicalRecord(AllMedicalRecord allMedicalRecord) {
        this.mAllMedicalRecordDao.insertMedicalRecord(allMedicalRecord);
    }

    /**
     * The integer id is handed to the DAO as its decimal string, e.g. 42 becomes "42".
     */
    public AllMedicalRecord findAllMedicalRecordByMedicalRecordId(int medicalRecordId, boolean isDemo) {
        return this.mAllMedicalRecordDao.findMedicalRecordByMedicalRecordId(String.valueOf(medicalRecordId), isDemo);
    }

    public List<AllMedicalRecord> findAllMedicalRecord(boolean isDemo) {
        return this.mAllMedicalRecordDao.findMedicalRecord(isDemo);
    }

    public List<AllMedicalRecord> findMedicalRecordByUploadState(boolean isUploaded, boolean isDemo) {
        return this.mAllMedicalRecordDao.findMedicalRecordByUploadState(isUploaded, isDemo);
    }

    public List<Object[]> findNotUploadedMedicalRecord(boolean isDemo) {
        return this.mAllMedicalRecordDao.findNotUploadedMedicalRecord(isDemo);
    }

    public int findAllMedicalRecordCount(boolean isDemo) {
        return this.mAllMedicalRecordDao.findMedicalRecordCountByStartDateAndEndDate(null, null, isDemo);
    }

    public int findAllRecordListPages(boolean isDemo) {
        int recordCount = this.findAllMedicalRecordCount(isDemo);
        int listAmountLimit = 9; // record amount limit of each page
        // Dividing as a double keeps the fraction so that ceil can round a partial page up: 19
        // records give 2.11 and so 3 pages, 18 give exactly 2, and 0 records give 0 pages.
        double pages = recordCount / (double) listAmountLimit;
        int allListPages = (int) Math.ceil(pages);
        return allListPages;
    }

    // delete all medical records
    public void deleteAllMedicalRecords(boolean isDemo) {
        this.mAllMedicalRecordDao.deleteAllRecord(isDemo);
    }

    public void deleteAllMedicalRecordsByUploadState(boolean isUploaded, boolean isDemo) {
        this.mAllMedicalRecordDao.deleteAllRecordByUploadState(isUploaded, isDemo);
    }

    public void deleteAllMedicalRecordsByRecordId(boolean isDemo, int recordId) {
        this.mAllMedicalRecordDao.deleteAllRecordByRecordId(isDemo, recordId);
    }

    public MedicalRecord findMedicalRecordByMedicalRecordId(int medicalRecordId, boolean isDemo) {
        MedicalRecord record = this.mMedicalRecordDao.findMedicalRecordByMedicalRecordId(String.valueOf(medicalRecordId), isDemo);
        return record;
    }

    public List<MedicalRecord> findMedicalRecord(boolean isDemo) {
        return this.mMedicalRecordDao.findMedicalRecordByMeasureType(null, isDemo);
    }

    public int findMedicalRecordCount(boolean isDemo) {
        return this.mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemo);
    }

    public int findRecordListPages(boolean isDemo) {
        int recordCount = this.findMedicalRecordCount(isDemo);
        int listAmountLimit = 9; // record amount limit of each page
        // Same nine-per-page rule as findAllRecordListPages, but counted through MedicalRecordDao,
        // e.g. 10 records give 1.11 and so 2 pages.
        double pages = recordCount / (double) listAmountLimit;
        int allListPages = (int) Math.ceil(pages);
        return allListPages;
    }

    // delete medical records
    public void deleteMedicalRecords(boolean isDemo) {
        this.mMedicalRecordDao.deleteAllRecord(isDemo);
    }
}
