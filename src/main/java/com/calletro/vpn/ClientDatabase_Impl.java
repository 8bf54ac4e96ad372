/*
 * Concrete Room database for the single ClientConfig table, keyed by a non-null integer uid with a
 * nullable server_cache text column. createOpenHelper builds the SQLite helper whose delegate
 * creates and drops the table, stores the schema identity, checks the table layout after
 * migrations and sets up change tracking on open. clientDao hands out one DAO instance per
 * database object.
 */
package com.calletro.vpn;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class ClientDatabase_Impl extends ClientDatabase {
  private volatile ClientConfigDao _clientConfigDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 is the schema version given to Room's open helper.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ClientConfig` (`uid` INTEGER NOT NULL, `server_cache` TEXT, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 records the schema identity so later opens can compare it with this code's.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"547938ee393107004cb1dfe9df4ac088\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `ClientConfig`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Storing the open database first lets the invalidation tracker and the registered
        // callbacks work against it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Rebuilds the expected layout (uid INTEGER non-null at primary-key position 1,
        // server_cache TEXT nullable and outside the key) and throws if the table on disk differs,
        // so a bad migration fails at open instead of reading wrong columns.
        final HashMap<String, TableInfo.Column> _columnsClientConfig = new HashMap<String, TableInfo.Column>(2);
        _columnsClientConfig.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsClientConfig.put("server_cache", new TableInfo.Column("server_cache", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysClientConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesClientConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoClientConfig = new TableInfo("ClientConfig", _columnsClientConfig, _foreignKeysClientConfig, _indicesClientConfig);
        final TableInfo _existingClientConfig = TableInfo.read(_db, "ClientConfig");
        if (! _infoClientConfig.equals(_existingClientConfig)) {
          throw new IllegalStateException("Migration didn't properly handle ClientConfig(com.calletro.ocvpnaio.ClientConfig).\n"
                  + " Expected:\n" + _infoClientConfig + "\n"
                  + " Found:\n" + _existingClientConfig);
        }
      }
    }, "547938ee393107004cb1dfe9df4ac088", "d381f24d2ce74c0fbca723574d713e58");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only ClientConfig is watched for changes.
    return new InvalidationTracker(this, "ClientConfig");
  }

  @Override
  public void clearAllTables() {
    // Deletes all rows but keeps the table and its schema.
    super.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `ClientConfig`");
  }

  @Override
  public ClientConfigDao clientDao() {
    // Double-checked lazy creation: the volatile field lets the fast path skip the lock, and the
    // second null check inside the lock stops two threads from each building a DAO.
    if (_clientConfigDao != null) {
      return _clientConfigDao;
    } else {
      synchronized(this) {
        if(_clientConfigDao == null) {
          _clientConfigDao = new ClientConfigDaoImpl(this);
        }
        return _clientConfigDao;
      }
    }
  }
}
