/*
 * Provides one writable SQLite database for the whole app, with tables built from the models
 * registered with Cupboard. The static block registers Scan before any helper exists, so onCreate
 * and onUpgrade create or update the Scan table. getConnection opens the database on its first
 * call and returns the same instance after that.
 */
package com.evrenor.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrenor.android.models.Scan;

import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;

public class CupboardDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "evrenor.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already have the
     * database.
     */
    private static final int DATABASE_VERSION = 3;

    private static SQLiteDatabase database;

    static {
        // register our models
        CupboardFactory.setCupboard(new CupboardBuilder().build());
        CupboardFactory.cupboard().register(Scan.class);
    }

    /*
     * Returns the database. 'Create' the database if database is null.
     */
    public static synchronized SQLiteDatabase getConnection(Context context) {
        if(database == null) {
            // The application context is used so the cached connection doesn't hold on to an
            // activity. Because the method is synchronized, two first callers at once still open
            // only one database.
            database = new CupboardDBHelper(context.getApplicationContext()).getWritableDatabase();
        }
        return database;
    }

    // Create our database
    public CupboardDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CupboardFactory.cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cupboard updates the tables to match the registered models, with no steps that depend on
        // oldVersion or newVersion.
        CupboardFactory.cupboard().withDatabase(db).upgradeTables();
    }
}
