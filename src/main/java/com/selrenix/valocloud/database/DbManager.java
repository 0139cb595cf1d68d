package com.selrenix.valocloud.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the one ValoDataBaseHelper of the process and counts opens, so nested and concurrent
 * requests share one connection that closes when the last of them closes it.
 */
public class DbManager {

    private static DbManager instance;
    private static ValoDataBaseHelper databaseHelper;

    private int openCounter;
    private SQLiteDatabase database;

    public static synchronized void initializeInstance(ValoDataBaseHelper helper) {
        if (instance == null) {
            instance = new DbManager();
            databaseHelper = helper;
        }
    }

    public static synchronized DbManager getInstance() {
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (openCounter++ == 0) {
            database = databaseHelper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        if (--openCounter == 0) {
            database.close();
        }
    }
}
