/*
 * Room-style implementation of ClientConfigDao over a RoomDatabase, mapping uid to uid and
 * serverCache to server_cache. Insert and update each run their prepared statement for the whole
 * batch inside one transaction, so a batch is applied entirely or rolled back. getAll reads every
 * row through a cursor into new ClientConfig objects.
 */
package com.calletro.vpn;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class ClientConfigDaoImpl implements ClientConfigDao {
    private final androidx.room.RoomDatabase database;

    private final androidx.room.EntityInsertionAdapter insertAdapter;

    private final androidx.room.EntityDeletionOrUpdateAdapter updateAdapter;

    public ClientConfigDaoImpl(final androidx.room.RoomDatabase database) {
        this.database = database;
        // INSERT OR ABORT makes a duplicate uid throw. The surrounding transaction is then never
        // marked successful, so the whole batch is rolled back.
        this.insertAdapter = new androidx.room.EntityInsertionAdapter<ClientConfig>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `ClientConfig`(`uid`,`server_cache`) VALUES (?,?)";
            }

            @Override
            public void bind(final androidx.sqlite.db.SupportSQLiteStatement statement, final ClientConfig entity) {
                statement.bindLong(1, entity.getUid());
                // A null serverCache is bound with bindNull, so it is stored as SQL NULL rather
                // than as text.
                if (entity.getServerCache() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getServerCache());
                }
            }
        };
        new androidx.room.EntityDeletionOrUpdateAdapter<ClientConfig>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `ClientConfig` WHERE `uid` = ?";
            }

            @Override
            public void bind(final androidx.sqlite.db.SupportSQLiteStatement statement, final ClientConfig entity) {
                statement.bindLong(1, entity.getUid());
            }
        };
        this.updateAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<ClientConfig>(database) {
            @Override
            public String createQuery() {
                // The uid is bound twice, at position 1 as the new value and at position 3 as the
                // WHERE key, both from the same entity, so the key never changes. An entity with
                // no matching row updates nothing.
                return "UPDATE OR ABORT `ClientConfig` SET `uid` = ?,`server_cache` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(final androidx.sqlite.db.SupportSQLiteStatement statement, final ClientConfig entity) {
                statement.bindLong(1, entity.getUid());
                if (entity.getServerCache() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getServerCache());
                }
                statement.bindLong(3, entity.getUid());
            }
        };
  
    }

    @Override
    public void update(final ClientConfig... obj) {
        database.beginTransaction();
        try {
            updateAdapter.handleMultiple(obj);
            // This line is reached only if every entity was handled. An exception skips it, and
            // endTransaction in finally then rolls back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insert(final ClientConfig... obj) {
        database.beginTransaction();
        try {
            insertAdapter.insert(obj);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

  

    @Override
    public List<ClientConfig> getAll() {
        final String sql = "SELECT * FROM clientconfig";
        // The query has no bound arguments, hence an argument count of 0.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(sql, 0);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfServerCache = _cursor.getColumnIndexOrThrow("server_cache");
            // The list is presized to the cursor's row count.
            final List<ClientConfig> _result = new ArrayList<ClientConfig>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ClientConfig _item;
                _item = new ClientConfig();
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final String _tmpServerCache;
                // A NULL server_cache column is read back as a null string, so null round-trips
                // through insert and getAll.
                _tmpServerCache = _cursor.getString(_cursorIndexOfServerCache);
                _item.setServerCache(_tmpServerCache);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query object released even when a column lookup throws.
            _cursor.close();
            _statement.release();
        }
    }
}
