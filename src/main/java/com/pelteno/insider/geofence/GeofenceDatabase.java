/*
 * Keeps a local SQLite table of geofences, each with an identifier, radius, coordinates, an
 * entered flag and an active flag. syncGeofences replaces the stored set with a server list in
 * mark-and-sweep style: it clears every active flag, upserts each incoming geofence, which sets
 * active back to 1 or inserts it as active, then deletes the rows still inactive. markEntered and
 * markExited flip is_entered by identifier, and getAllGeofences reads the rows back as
 * LocationModel objects. Each operation opens and closes its own database handle, and errors go to
 * Insider.Instance.putException instead of reaching callers.
 */
package com.pelteno.insider.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelteno.insider.Insider;
import com.pelteno.insider.f.LocationModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is used to store the geofence data.
 */

public class GeofenceDatabase extends SQLiteOpenHelper {

    /**
     * Concatenated directly into every SQL string below.
     */
    private String table = "location";

    /**
     * Projection used only by hasGeofence.
     */
    private final String[] columns = {"identifier", "is_entered", "radius", "latitude", "longitude"};
    /**
     * The schema puts no unique constraint on identifier; one row per identifier depends on
     * upsertGeofence checking hasGeofence first.
     */
    private String createTableSql = "create table if not exists " + table +
            " (id integer primary key autoincrement, identifier text," +
            "is_entered integer,active integer,radius integer,latitude real,longitude real)";

    /**
     * These have no IF NOT EXISTS, so they run only from onCreate, right after the table is
     * created.
     */
    private final String isEnteredIndexSql = "CREATE INDEX isenteredindex ON " + table + "(is_entered)";
    private final String identifierIndexSql = "CREATE INDEX identifierindex ON " + table + "(identifier)";

    /**
     * Creates the helper for the location database.
     */
    public GeofenceDatabase(Context context) {
        // Any change of the version number leads to onUpgrade or onDowngrade, both of which
        // discard all stored rows.
        super(context, "insiderLocationDatabase", null, 1);
    }

    /**
     * Gets all geofences.
     */
    public ArrayList<LocationModel> getAllGeofences() {
        ArrayList<LocationModel> geofences = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            // The active column is not read, so inactive rows are returned as well.
            cursor = database.rawQuery("SELECT * FROM " + table, null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    LocationModel model = new LocationModel();

                    model.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
                    model.setEntered(cursor.getInt(cursor.getColumnIndex("is_entered")));
                    model.setRadius(cursor.getInt(cursor.getColumnIndex("radius")));
                    model.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                    model.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));

                    geofences.add(model);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return geofences;
    }

    /**
     * Creates database table for geofence data.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The table must exist before the indexes that reference it are created.
            db.execSQL(createTableSql);
            db.execSQL(isEnteredIndexSql);
            db.execSQL(identifierIndexSql);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Recreates the table after an upgrade of the geofence schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Dropping the table also drops its indexes, so the CREATE INDEX statements in
            // onCreate do not clash.
            db.execSQL("DROP TABLE IF EXISTS " + table);
            onCreate(db);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Recreates the table after a downgrade of the geofence schema.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + table);
            onCreate(db);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Marks the user entered in geofence state.
     *
     * @param identifier geofence identifier
     */
    public void markEntered(String identifier) {
        try {
            // The identifier is bound rather than concatenated, and every row with that identifier
            // is updated.
            String isEnteredSql = "UPDATE " + table + " SET is_entered = 1 WHERE identifier = ?";
            executeSql(isEnteredSql, new Object[]{identifier});
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Marks the user exited in geofence state.
     *
     * @param identifier geofence identifier
     */
    public void markExited(String identifier) {
        try {
            String isEnteredSql = "UPDATE " + table + " SET is_entered = 0 WHERE identifier = ?";
            executeSql(isEnteredSql, new Object[]{identifier});
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Executes a manual sql script to database.
     *
     * @param sql sql string
     */
    public void executeSql(String sql) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            // Runs without bound arguments; syncGeofences uses it only for its fixed statements.
            database.execSQL(sql);
            database.close();
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Executes a sql statement with bound arguments.
     *
     * @param sql      sql string with ? placeholders
     * @param bindArgs values for the placeholders
     */
    private void executeSql(String sql, Object[] bindArgs) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.execSQL(sql, bindArgs);
            database.close();
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Checks if geofence exists in the table.
     *
     * @param geofenceIdentifier geofence identifier
     */
    public boolean hasGeofence(String geofenceIdentifier) {
        boolean hasGeofence = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            // "LIMIT 1" is appended to the selection, so the query stops at the first match; a
            // null cursor leaves the result false.
            cursor = database.query(table, columns, "identifier = ? LIMIT 1",
                    new String[]{geofenceIdentifier}, null, null, null);
            if (cursor == null) {
                hasGeofence = false;
            } else if (cursor.getCount() > 0) {
                hasGeofence = true;
            }
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return hasGeofence;
    }

    /**
     * Adds a geofence or marks an existing one as active.
     *
     * @param identifier geofence identifier
     * @param radius     radius
     * @param latitude   location latitude
     * @param longitude  location longitude
     */
    public void upsertGeofence(String identifier, int radius, double latitude, double longitude) {
        try {
            // hasGeofence opens and closes its own handle before this method opens another one.
            boolean hasGeofence = hasGeofence(identifier);

            if (hasGeofence) {
                // An existing row keeps its old radius, coordinates and entered state; only the
                // active flag is set.
                String isActiveSql = "UPDATE " + table + " SET active = 1 WHERE identifier = ?";
                executeSql(isActiveSql, new Object[]{identifier});
            } else {
                SQLiteDatabase database = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("identifier", identifier);
                // New rows start as not entered and active.
                values.put("is_entered", 0);
                values.put("active", 1);
                values.put("radius", radius);
                values.put("latitude", latitude);
                values.put("longitude", longitude);

                database.insert(table, null, values);
                database.close();
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Saves the geofence data into local database.
     */
    public void syncGeofences(JSONArray geofences) {
        try {
            // A null array returns at once, and an empty array skips the whole sweep, so the
            // stored table is left unchanged.
            if (geofences == null) {
                return;
            }
            int geofenceCount = geofences.length();

            // Example: stored {A,B} and incoming [B,C] clears both flags, sets B active again,
            // inserts C as active, then deletes A, leaving {B,C}.
            if (geofenceCount > 0) {
                // Update all geofences as inactive.
                String updateAllSql = "UPDATE " + table + " SET active = 0 WHERE active = 1";
                executeSql(updateAllSql);

                for (int i = 0; i < geofenceCount; i++) {
                    JSONObject geofence = geofences.getJSONObject(i);

                    // A missing key throws here after the flags were cleared, so the delete step
                    // does not run and the rows stay inactive until the next sync.
                    String identifier = geofence.getString("identifier");
                    int radius = geofence.getInt("radius");
                    double latitude = geofence.getDouble("latitude");
                    double longitude = geofence.getDouble("longitude");

                    upsertGeofence(identifier, radius, latitude, longitude);
                }
                // Delete all inactive (deleted) geofences.
                String deleteAllSql = "DELETE FROM " + table + " WHERE active = 0";
                executeSql(deleteAllSql);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }
}
