/*
 * Declares greenDAO's schema for the FileBean table at version 8 and hands out sessions over it.
 * The constructor registers FileBeanDao so its configuration is in daoConfigMap, which each new
 * FileBeanDaoSession reads. newDevSession chains a dev open helper, a writable database, a master
 * and a session. The open helpers create the table on first open, and the dev helper, on a version
 * change, drops the table with its rows and then recreates it.
 */
package com.solvifen.peldetia.bean;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 8): knows all DAOs.
 */
public class FileBeanDaoMaster extends AbstractDaoMaster {
    /**
     * Both the master and the open helpers receive this value, so raising it sends an existing
     * database through onUpgrade.
     */
    public static final int SCHEMA_VERSION = 8;

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        FileBeanDao.createTable(db, ifNotExists);
    }

    /**
     * Drops underlying database table using DAOs.
     */
    public static void dropAllTables(Database db, boolean ifExists) {
        FileBeanDao.dropTable(db, ifExists);
    }

    /**
     * Opens a session using a {@link FileBeanDevOpenHelper}, which drops all tables on upgrade.
     */
    public static FileBeanDaoSession newDevSession(Context context, String name) {
        // getWritableDb opens or creates the database file, running onCreate or onUpgrade as
        // needed, before the master is built.
        Database db = new FileBeanDevOpenHelper(context, name).getWritableDb();
        FileBeanDaoMaster daoMaster = new FileBeanDaoMaster(db);
        return daoMaster.newSession();
    }

    public FileBeanDaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public FileBeanDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // This must run before newSession, because FileBeanDaoSession looks up FileBeanDao's entry
        // in daoConfigMap and would find none without it.
        registerDaoClass(FileBeanDao.class);
    }

    @Override
    public FileBeanDaoSession newSession() {
        // The default session uses IdentityScopeType.Session, so entities loaded by key within it
        // are cached and reused.
        return new FileBeanDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public FileBeanDaoSession newSession(IdentityScopeType type) {
        return new FileBeanDaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}.
     */
    public static abstract class FileBeanOpenHelper extends DatabaseOpenHelper {
        public FileBeanOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public FileBeanOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false means an existing table makes creation fail.
            createAllTables(db, false);
        }
    }

    /**
     * Drops all tables on upgrade and creates them again.
     */
    public static class FileBeanDevOpenHelper extends FileBeanOpenHelper {
        public FileBeanDevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public FileBeanDevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Passing true tolerates a missing table before onCreate rebuilds it.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
