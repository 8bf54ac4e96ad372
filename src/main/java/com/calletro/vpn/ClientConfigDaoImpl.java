package com.calletro.vpn;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class ClientConfigDaoImpl implements ClientConfigDao {
    private final e.i.f_2 database;

    private final e.i.c insertAdapter;

    private final e.i.b updateAdapter;

    public ClientConfigDaoImpl(final e.i.f_2 database) {
        this.database = database;
        this.insertAdapter = new e.i.c<ClientConfig>(database) {
            @Override
            public String d() {
                return "INSERT OR ABORT INTO `ClientConfig`(`uid`,`server_cache`) VALUES (?,?)";
            }

            @Override
            public void g(final e.j.a.f_2 statement, final ClientConfig entity) {
                statement.J(1, entity.getUid());
                if (entity.getServerCache() == null) {
                    statement.v(2);
                } else {
                    statement.b(2, entity.getServerCache());
                }
            }
        };
        new e.i.b<ClientConfig>(database) {
            @Override
            public String d() {
                return "DELETE FROM `ClientConfig` WHERE `uid` = ?";
            }

            @Override
            public void g(final e.j.a.f_2 statement, final ClientConfig entity) {
                statement.J(1, entity.getUid());
            }
        };
        this.updateAdapter = new e.i.b<ClientConfig>(database) {
            @Override
            public String d() {
                return "UPDATE OR ABORT `ClientConfig` SET `uid` = ?,`server_cache` = ? WHERE `uid` = ?";
            }

            @Override
            public void g(final e.j.a.f_2 statement, final ClientConfig entity) {
                statement.J(1, entity.getUid());
                if (entity.getServerCache() == null) {
                    statement.v(2);
                } else {
                    statement.b(2, entity.getServerCache());
                }
                statement.J(3, entity.getUid());
            }
        };
  
    }

    @Override
    public void update(final ClientConfig... obj) {
        database.b();
        try {
            updateAdapter.h(obj);
            database.r();
        } finally {
            database.g();
        }
    }

    @Override
    public void insert(final ClientConfig... obj) {
        database.b();
        try {
            insertAdapter.h(obj);
            database.r();
        } finally {
            database.g();
        }
    }

  

    @Override
    public List<ClientConfig> getAll() {
        final String sql = "SELECT * FROM clientconfig";
        final e.i.i_2 _statement = e.i.i_2.n(sql, 0);
        final Cursor _cursor = database.p(_statement);
        try {
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfServerCache = _cursor.getColumnIndexOrThrow("server_cache");
            final List<ClientConfig> _result = new ArrayList<ClientConfig>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ClientConfig _item;
                _item = new ClientConfig();
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final String _tmpServerCache;
                _tmpServerCache = _cursor.getString(_cursorIndexOfServerCache);
                _item.setServerCache(_tmpServerCache);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.t();
        }
    }
}
