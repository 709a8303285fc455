/*
 * Supplies the "main" table pack: SQL script packages, held as array resources, that create, drop
 * and step-wise upgrade the app and user databases. A fresh create runs the create scripts and
 * then replays every patch from the initial pack version 1, so new and upgraded installs end with
 * the same schema. An upgrade from below version 1 drops and recreates first. Patches are applied
 * by a counter that walks from the old version through one block per step.
 */
package com.cyraria.oneapp.db;

import android.content.Context;

import com.cyraria.oneapp.core.R;

import net.sqlcipher.database.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTableManager extends TableManager {
  public static final int APP_TABLEPACK_INITIAL_VERSION = 1;
  public static final int USER_TABLEPACK_INITIAL_VERSION = 1;
  public static final int APP_DB_INITIAL_VERSION = 15;
  public static final int USER_DB_INITIAL_VERSION = 15;

  /**
   * These are the versions the patch chains reach: the app chain has the single step 1 to 2, and
   * the user chain ends at 26.
   */
  public static final int APP_TABLEPACK_VERSION = 2;
  public static final int USER_TABLEPACK_VERSION = 26;

  private static Logger logger = LoggerFactory.getLogger(DefaultTableManager.class);

@Override
  protected int getAppTablePackVersion() {
    return APP_TABLEPACK_VERSION;
  }

  @Override
  protected int getUserTablePackVersion() {
    return USER_TABLEPACK_VERSION;
  }

  @Override
  protected String getTablePackIdentifier() {
    return "main";
  }

  public DefaultTableManager(Context context) {
    super(context);
  }

  @Override
  public void onAppDbDrop(SQLiteDatabase db) {
    executeScriptPackage(db, R.array.db_app_drop_scripts);
  }

  @Override
  public void onAppDbCreate(SQLiteDatabase db) {
    logger.info("Creating app tables");
    executeScriptPackage(db, R.array.db_app_create_scripts);

    // Starting from the initial pack version replays all app patches, here the 1 to 2 script.
    applyAppDbPatches(db, APP_TABLEPACK_INITIAL_VERSION);
  }

  @Override
  public void onAppDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // since both upgrade from 0 and fresh install create the full database, we have to handle this case
    if (oldVersion < APP_TABLEPACK_INITIAL_VERSION) {
      onAppDbDrop(db);
      onAppDbCreate(db);
    }

    logger.debug("Upgrading app database from " + oldVersion + " to " + newVersion);
    // For oldVersion 0 this call matches no step, because the create above already patched from 1,
    // so no script runs twice.
    applyAppDbPatches(db, oldVersion);
  }

  private void applyAppDbPatches(SQLiteDatabase db, int oldVersion) {
    int upgVersion = oldVersion;

    // Only version 1 has an app patch; any other old version applies nothing.
    if (upgVersion == 1) {
      executeScriptPackage(db, R.array.appdb_from1_to2);
    }

  }


  @Override
  public void onUserDbDrop(SQLiteDatabase db) {
    executeScriptPackage(db, R.array.db_drop_scripts);
  }

  @Override
  public void onUserDbCreate(SQLiteDatabase db) {
    logger.info("Creating user tables");
    executeScriptPackage(db, R.array.db_create_scripts);

    // Replays the whole user chain, steps 1 through 25, after the base scripts.
    applyUserDbPatches(db, USER_TABLEPACK_INITIAL_VERSION);
  }

  @Override
  public void onUserDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // since both upgrade from 0 and fresh install create the full database, we have to handle this case
    if (oldVersion < USER_TABLEPACK_INITIAL_VERSION) {
      onUserDbDrop(db);
      onUserDbCreate(db);
    }

    logger.debug("Upgrading user database from " + oldVersion + " to " + newVersion);
    // With oldVersion 23, for example, the 23 to 24, 24 to 25 and 25 to 26 scripts run and the
    // counter stops at 26.
    applyUserDbPatches(db, oldVersion);
  }

  private void applyUserDbPatches(SQLiteDatabase db, int oldVersion) {
    int upgVersion = oldVersion;

    // Each block runs only when the counter equals its step and then advances it, so the ifs must
    // stay in ascending order for the chain to fall through to the end.
    if (upgVersion == 1) {
      executeScriptPackage(db, R.array.db_from1_to2);
      upgVersion++;
    }

    // Steps that only increment the counter (here, 16 to 20 and 22) carry no script but must stay,
    // or every later step would be skipped.
    if (upgVersion == 2) {
      upgVersion++;
    }

    if (upgVersion == 3) {
      executeScriptPackage(db, R.array.db_from3_to4);
      upgVersion++;
    }

    if (upgVersion == 4) {
      executeScriptPackage(db, R.array.db_from4_to5);
      upgVersion++;
    }

    if (upgVersion == 5) {
      executeScriptPackage(db, R.array.db_from5_to6);
      upgVersion++;
    }

    if (upgVersion == 6) {
      executeScriptPackage(db, R.array.db_from6_to7);
      upgVersion++;
    }

    if (upgVersion == 7) {
      executeScriptPackage(db, R.array.db_from7_to8);
      upgVersion++;
    }

    if (upgVersion == 8) {
      executeScriptPackage(db, R.array.db_from8_to9);
      upgVersion++;
    }

    if (upgVersion == 9) {
      executeScriptPackage(db, R.array.db_from9_to10);
      upgVersion++;
    }

    if (upgVersion == 10) {
      executeScriptPackage(db, R.array.db_from10_to11);
      upgVersion++;
    }

    if (upgVersion == 11) {
      executeScriptPackage(db, R.array.db_from11_to12);
      upgVersion++;
    }

    if (upgVersion == 12) {
      executeScriptPackage(db, R.array.db_from12_to13);
      upgVersion++;
    }

    if (upgVersion == 13) {
      executeScriptPackage(db, R.array.db_from13_to14);
      upgVersion++;
    }

    if (upgVersion == 14) {
      executeScriptPackage(db, R.array.db_from14_to15);
      upgVersion++;
    }

    if (upgVersion == 15) {
      executeScriptPackage(db, R.array.db_from15_to16);
      upgVersion++;
    }

    if (upgVersion == 16) {
      upgVersion++;
    }

    if (upgVersion == 17) {
      upgVersion++;
    }

    if (upgVersion == 18) {
      upgVersion++;
    }

    if (upgVersion == 19) {
      upgVersion++;
    }

    if (upgVersion == 20) {
      upgVersion++;
    }

    if (upgVersion == 21) {
      executeScriptPackage(db, R.array.db_from21_to22);
      upgVersion++;
    }

    if (upgVersion == 22) {
      upgVersion++;
    }

    if (upgVersion == 23) {
      executeScriptPackage(db, R.array.db_from23_to24);
      upgVersion++;
    }

    if (upgVersion == 24) {
      executeScriptPackage(db, R.array.db_from24_to25);
      upgVersion++;
    }

    if (upgVersion == 25) {
      // The chain ends at 26, the value of USER_TABLEPACK_VERSION; a further step would be a block
      // for 26 placed after this one.
      executeScriptPackage(db, R.array.db_from25_to26);
      upgVersion++; //increase upgVersion by one for each change here
    }
  }
}
