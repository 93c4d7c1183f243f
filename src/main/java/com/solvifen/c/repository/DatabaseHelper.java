/*
 * Opens the greenDAO database under the fixed name DB_NAME and, on a schema version change,
 * migrates the FileBeanDao table through MigrationHelper, whose callbacks drop and recreate all
 * generated tables.
 */
package com.solvifen.c.repository;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.github.yuweiguocn.library.greendao.MigrationHelper;
import com.solvifen.peldetia.bean.FileBeanDao;
import com.solvifen.peldetia.bean.FileBeanDaoMaster;

import org.greenrobot.greendao.database.Database;

public class DatabaseHelper extends FileBeanDaoMaster.FileBeanOpenHelper {

  public static final String DB_NAME = "SmartMike+.db";

  public DatabaseHelper(Context context) {
    super(context, DB_NAME);
  }

  @Override
  public void onCreate(Database db) {
    super.onCreate(db);
  }

  @Override
  public void onUpgrade(Database db, int oldVersion, int newVersion) {
    // MigrationHelper calls these to drop and recreate the generated tables; FileBeanDao.class
    // names the table it carries across.
    MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
      @Override
      public void onCreateAllTables(Database db, boolean ifNotExists) {
        FileBeanDaoMaster.createAllTables(db, ifNotExists);
      }

      @Override
      public void onDropAllTables(Database db, boolean ifExists) {
        FileBeanDaoMaster.dropAllTables(db, ifExists);
      }
    }, FileBeanDao.class);
  }

  public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
    super(context, DB_NAME, factory);
  }
}
