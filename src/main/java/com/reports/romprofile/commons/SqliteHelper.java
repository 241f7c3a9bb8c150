/*
 * Creates the local schema on first open and hands out a writable handle. Every table except
 * accounts and requests carries an owner_id, so one database can hold data for several signed-in
 * users, and uniqueness is per pair of user id and owner. Only version 1 exists, so onCreate runs
 * once per install; a schema change would need a higher DB_VERSION and code in onUpgrade.
 */
package com.reports.romprofile.commons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database. The tables and their unique keys follow the statements the screens
 * run: every "INSERT or replace" replaces the row with the same key instead of adding a second one.
 * The id columns are TEXT, so ids written unquoted into the SQL still match as text.
 */
public class SqliteHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "romprofile.db";
    private static final int DB_VERSION = 1;

    public SqliteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // first_load and last_reload are stored as TEXT like every other value column, so whatever
        // is written there is read back as text.
        db.execSQL("CREATE TABLE IF NOT EXISTS accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT UNIQUE, username TEXT, fullname TEXT, profile_pic TEXT, first_load TEXT, last_reload TEXT)");
        // requests has no unique key, so each insert adds a new row.
        db.execSQL("CREATE TABLE IF NOT EXISTS requests (id INTEGER PRIMARY KEY AUTOINCREMENT, owner_id TEXT)");
        // With the composite UNIQUE key, one person can appear once under each owner. Replacing a
        // row with the same pair deletes the old row, so the new row gets a new id.
        db.execSQL("CREATE TABLE IF NOT EXISTS visitors (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, profile_pic_url TEXT, fullname TEXT, owner_id TEXT, UNIQUE(userid, owner_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS blockers (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, username TEXT, fullname TEXT, profile_pic_url TEXT, owner_id TEXT, UNIQUE(user_id, owner_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS followers (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, has_anonymous TEXT, profile_pic_url TEXT, fullname TEXT, owner_id TEXT, UNIQUE(userid, owner_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS followings (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, has_anonymous TEXT, profile_pic_url TEXT, fullname TEXT, owner_id TEXT, UNIQUE(userid, owner_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS first_followers (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, has_anonymous TEXT, profile_pic_url TEXT, fullname TEXT, owner_id TEXT, UNIQUE(userid, owner_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS first_followings (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, has_anonymous TEXT, profile_pic_url TEXT, fullname TEXT, owner_id TEXT, UNIQUE(userid, owner_id))");
        // type is part of the key, so for each owner one user can have one row per type.
        db.execSQL("CREATE TABLE IF NOT EXISTS lost_earned (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, profile_pic TEXT, type TEXT, date TEXT, owner_id TEXT, UNIQUE(userid, type, owner_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists, so there is nothing to migrate.
    }

    /**
     * Opening the database once runs onCreate when the file is new, so the tables exist afterwards.
     */
    public void createDatabase() {
        getWritableDatabase();
    }

    /**
     * Returns the open handle. SQLiteOpenHelper keeps it, so a later getWritableDatabase gives the
     * same one.
     */
    public SQLiteDatabase openDatabase() {
        return getWritableDatabase();
    }
}
