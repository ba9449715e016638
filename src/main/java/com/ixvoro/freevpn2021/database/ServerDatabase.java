/*
 * Keeps VpnServer records in one SQLite table that the helper creates on first use. insertServer
 * writes one row per server with a caller-supplied type, deleteAllServers empties the table, and
 * the two queries read it back. getCountries feeds the country spinner, and getServersByCountry
 * returns the servers of the code picked there. Each call opens the database through the helper
 * itself, so no open or close order is needed.
 */
package com.ixvoro.freevpn2021.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvoro.freevpn2021.model.Country;
import com.ixvoro.freevpn2021.network.model.VpnServer;

import java.util.ArrayList;

/**
 * The downloaded server list, kept between launches.
 */
public class ServerDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "servers";
    /**
     * This array sets the column order that getServersByCountry reads by cursor index 0 to 12.
     * Inserting or reordering a name shifts every index and hands wrong values to the VpnServer
     * constructor.
     */
    private static final String[] SERVER_COLUMNS = {"hostName", "ip", "score", "ping", "speed", "countryLong",
            "countryShort", "numVpnSessions", "uptime", "totalUsers", "totalTraffic", "logType", "configData"};

    public ServerDatabase(Context context) {
        // Schema version 1; raising it makes onUpgrade run on the next open.
        super(context, "servers.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column autoincrements, so it records insertion order, which getServersByCountry
        // sorts by. The type column is written by insertServer but is not selected by either query
        // here.
        db.execSQL("CREATE TABLE servers (id INTEGER PRIMARY KEY AUTOINCREMENT, hostName TEXT, ip TEXT,"
                + " score INTEGER, ping INTEGER, speed INTEGER, countryLong TEXT, countryShort TEXT,"
                + " numVpnSessions INTEGER, uptime INTEGER, totalUsers INTEGER, totalTraffic INTEGER,"
                + " logType TEXT, configData TEXT, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored server and recreates an empty table instead of
        // migrating rows.
        db.execSQL("DROP TABLE IF EXISTS servers");
        onCreate(db);
    }

    public void insertServer(VpnServer server, int type) {
        ContentValues values = new ContentValues();
        values.put("hostName", server.getHostName());
        values.put("ip", server.getIp());
        values.put("score", server.getScore());
        values.put("ping", server.getPing());
        values.put("speed", server.getSpeed());
        values.put("countryLong", server.getCountryLong());
        values.put("countryShort", server.getCountryShort());
        values.put("numVpnSessions", server.getNumVpnSessions());
        values.put("uptime", server.getUptime());
        values.put("totalUsers", server.getTotalUsers());
        values.put("totalTraffic", server.getTotalTraffic());
        values.put("logType", server.getLogType());
        values.put("configData", server.getConfigData());
        // The caller's type goes into its own column next to the thirteen server fields.
        values.put("type", type);
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void deleteAllServers() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    /** Each country that has servers, once, by name. */
    public ArrayList<Country> getCountries() {
        ArrayList<Country> countries = new ArrayList<>();
        // With distinct set to true, there is one row per code and name pair, ordered by
        // countryLong. Rows for Japan, Japan and Germany give Germany and then Japan, and an empty
        // table gives an empty list.
        try (Cursor cursor = getReadableDatabase().query(true, TABLE, new String[]{"countryShort", "countryLong"},
                null, null, null, null, "countryLong", null)) {
            while (cursor.moveToNext()) {
                countries.add(new Country(cursor.getString(0), cursor.getString(1)));
            }
        }
        return countries;
    }

    public ArrayList<VpnServer> getServersByCountry(String countryCode) {
        ArrayList<VpnServer> servers = new ArrayList<>();
        // Ordering by id returns servers in the order they were inserted. A code with no rows
        // gives an empty list.
        try (Cursor cursor = getReadableDatabase().query(TABLE, SERVER_COLUMNS, "countryShort = ?",
                new String[]{countryCode}, null, null, "id")) {
            while (cursor.moveToNext()) {
                servers.add(new VpnServer(cursor.getString(0), cursor.getString(1), cursor.getLong(2),
                        cursor.getInt(3), cursor.getLong(4), cursor.getString(5), cursor.getString(6),
                        cursor.getLong(7), cursor.getLong(8), cursor.getLong(9), cursor.getLong(10),
                        cursor.getString(11), cursor.getString(12)));
            }
        }
        return servers;
    }
}
