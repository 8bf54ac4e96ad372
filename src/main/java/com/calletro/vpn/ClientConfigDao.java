/*
 * Data-access contract for ClientConfig rows: read all rows, and insert or update rows matched by
 * uid.
 */
package com.calletro.vpn;

import java.util.List;

public interface ClientConfigDao {
    List<ClientConfig> getAll();

    void insert(ClientConfig... configs);

    void update(ClientConfig... configs);
}
