/*
 * Room database entry point whose single accessor returns the DAO for stored client configs.
 */
package com.calletro.vpn;

import androidx.room.RoomDatabase;

public abstract class ClientDatabase extends RoomDatabase {
    public abstract ClientConfigDao clientDao();
}
