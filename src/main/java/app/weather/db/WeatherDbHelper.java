/*
 * Keeps a table of cities in a local SQLite file and fills it from a bundled CSV. onCreate makes
 * the empty table. onUpgrade drops and recreates it, so a version change leaves the table empty
 * and the next updateDataBase call reloads it. Rows appear only after updateDataBase has run.
 */
package app.weather.db;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The local cities database: table cities_local, filled by updateDataBase from the cities.csv asset
 * (geonameid,name,lat,lon,countrycode,pop,alternatenames; alternate names separated by '|').
 */
public class WeatherDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cities.db";
    private static final int DATABASE_VERSION = 1;

    private final Context context;

    public WeatherDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The application context is kept, so the helper does not hold on to the activity that
        // built it.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cities_local (geonameid INTEGER PRIMARY KEY, name TEXT NOT NULL, lat REAL, lon REAL,"
                + " countrycode TEXT, pop INTEGER, alternatenames TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS cities_local");
        onCreate(db);
    }

    /** Fills cities_local from the cities.csv asset when it is empty. */
    public void updateDataBase() {
        SQLiteDatabase db = getWritableDatabase();
        // Any existing row skips the load. The load runs in one transaction, so a failed load
        // leaves no rows and the next call tries again.
        if (DatabaseUtils.queryNumEntries(db, "cities_local") > 0)
            return;
        // With OR REPLACE, a geonameid that appears twice in the CSV keeps the values from its
        // last line.
        SQLiteStatement insert = db.compileStatement("INSERT OR REPLACE INTO cities_local"
                + " (geonameid, name, lat, lon, countrycode, pop, alternatenames) VALUES (?, ?, ?, ?, ?, ?, ?)");
        db.beginTransaction();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("cities.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split(",", -1);
                // Skips a header or a short line. split with -1 keeps empty trailing fields, so a
                // city with no alternate names still has seven. A bad lat, lon or pop throws
                // NumberFormatException, which is not caught here; the finally block then ends the
                // transaction without success, which rolls it back.
                if (f.length < 7 || !f[0].matches("\\d+"))
                    continue;
                insert.bindLong(1, Long.parseLong(f[0]));
                insert.bindString(2, f[1]);
                insert.bindDouble(3, Double.parseDouble(f[2]));
                insert.bindDouble(4, Double.parseDouble(f[3]));
                insert.bindString(5, f[4]);
                insert.bindLong(6, Long.parseLong(f[5]));
                insert.bindString(7, f[6]);
                insert.executeInsert();
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            insert.close();
            db.endTransaction();
        }
    }
}
