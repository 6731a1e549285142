/*
 * Builds and migrates the app's single SQLite database through the Android open-helper lifecycle.
 * Callers share one instance from getInstance, and the framework calls onCreate for a new file or
 * onUpgrade when the stored version is below SCHEMA_VERSION. Each table is declared as a chain of
 * SQLProperty columns handed to SQLTableBuilder, which emits CREATE TABLE IF NOT EXISTS. Because
 * of that, onUpgrade first alters or drops old tables and then calls onCreate, which rebuilds only
 * the tables that are now missing. If a migration step fails, every table is dropped so that
 * onCreate rebuilds the whole schema empty.
 */
package com.jalnolor.app.mvc.model.sql.tables;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.services.PreferencesManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class SQLHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cine.db";
    /**
     * Raising this number makes the helper call onUpgrade with the stored old version on the next
     * open; the highest branch in onUpgrade (oldVersion < 32) matches this value, so a new step
     * must add both a branch and a bump here.
     */
    private static final int SCHEMA_VERSION = 32;
    /**
     * The one shared helper, created lazily under the class lock in getInstance and kept for the
     * life of the process.
     */
    private static SQLHelper sInstance;

    /**
            * Constructor should be private to prevent direct instantiation.
            * make call to static method "getInstance()" instead.
            */
            private SQLHelper(Context context) {
        // A null cursor factory means queries return the standard cursor type.
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    /**
     * @param context
     *            Initialize the singleton instance to avoid multiple opened database connections.
     */
    public static synchronized SQLHelper getInstance(Context context) {

        // Use the application context, which will ensure that you you don't accidentally leak an Activity's context.
        if (sInstance == null) {
            // Only the first call's context is used; later calls return the existing helper and
            // ignore their argument.
            sInstance = new SQLHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * <p>
     * The event that triggers Creating Database table queries
     * </p>
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // All tables are created in one transaction. Columns marked primary key are gathered into
        // a table-level key, so EticketDetailItems, which marks both id and transactionId, gets
        // PRIMARY KEY (id,transactionId).
        database.beginTransaction();
        // create database tables
        // create tabel Cinemas
        new SQLTableBuilder("Cinemas")
                .addProperty(new SQLProperty("_id", "integer").setAsPrimaryKey())
                .addProperty(new SQLProperty("name", "text").setAsDenyingNull())
                .addProperty(new SQLProperty("address", "text"))
                .addProperty(new SQLProperty("post_code", "text"))
                .addProperty(new SQLProperty("longitude", "text"))
                .addProperty(new SQLProperty("latitude", "text"))
                .addProperty(new SQLProperty("phone", "text"))
                .addProperty(new SQLProperty("distance", "double"))
                .addProperty(new SQLProperty("inital_attrs", "text"))
                .addProperty(new SQLProperty("url", "text"))
                .addProperty(new SQLProperty("api_source", "text").setDefaultValue(ValuesAppendix.MAPI))
                .createTable(database);

        // The primary key also makes siteId NOT NULL, so its column text becomes siteId integer
        // NOT NULL DEFAULT "0".
        new SQLTableBuilder("Favorites")
                .addProperty(new SQLProperty("siteId", "integer")
                        .setAsPrimaryKey()
                        .setDefaultValue("0"))
                .addProperty(new SQLProperty("is_user_favorite", "integer").setDefaultValue("0"))
                .createTable(database);

        // create tabel Full
        new SQLTableBuilder("Full")
                .addProperty(new SQLProperty("code", "text").setAsPrimaryKey())
                .addProperty(new SQLProperty("age_class", "text"))
                .addProperty(new SQLProperty("synopsis", "text"))
                .addProperty(new SQLProperty("cast", "text"))
                .addProperty(new SQLProperty("director", "text"))
                .addProperty(new SQLProperty("duration", "text"))
                .addProperty(new SQLProperty("cats", "text"))
                .addProperty(new SQLProperty("trailer_url", "text"))
                .createTable(database);

        // create tabel Movies
        new SQLTableBuilder("Movies")
                .addProperty(new SQLProperty("edi", "text").setAsPrimaryKey())
                .addProperty(new SQLProperty("title", "text").setAsDenyingNull())
                .addProperty(new SQLProperty("code", "text").setAsDenyingNull())
                .addProperty(new SQLProperty("release_date", "text").setAsDenyingNull())
                .addProperty(new SQLProperty("seq", "integer").setDefaultValue("0"))
                .addProperty(new SQLProperty("release_date_sort", "integer"))
                .addProperty(new SQLProperty("inital_attrs", "text"))
                .addProperty(new SQLProperty("hasEventsInTerritory", "integer"))
                .addProperty(new SQLProperty("api_source", "text").setDefaultValue(ValuesAppendix.MAPI))
                .createTable(database);
        // create table Hero
        new SQLTableBuilder("Hero")
                .addProperty(new SQLProperty("_id", "integer").setAsPrimaryKey())
                .addProperty(new SQLProperty("navigation_url", "text"))
                .addProperty(new SQLProperty("image_url", "text").setAsDenyingNull())
                .addProperty(new SQLProperty("alt", "text"))
                .createTable(database);

        // create table Etickets
        new SQLTableBuilder("Etickets")
                .addProperty(new SQLProperty("transactionId", "text")
                        .setAsPrimaryKey()
                        .setAsDenyingNull())
                .addProperty(new SQLProperty("referenceNumber", "text")
                        .setAsDenyingNull())
                .addProperty(new SQLProperty("eventName", "text"))
                .addProperty(new SQLProperty("siteId", "integer")
                        .setAsDenyingNull())
                .addProperty(new SQLProperty("isRefunded", "integer")
                        .setAsDenyingNull())
                .addProperty(new SQLProperty("eventDate", "text")
                        .setAsDenyingNull())
                .addProperty(new SQLProperty("eventDate_sort", "integer")
                        .setAsDenyingNull())
                .addProperty(new SQLProperty("eventId", "integer"))
                .addProperty(new SQLProperty("filmCode", "text")
                        .setAsDenyingNull())
                .addProperty(new SQLProperty("certificationCode", "text"))
                .addProperty(new SQLProperty("screenNum", "text"))
                .addProperty(new SQLProperty("userId", "text"))
                .addProperty(new SQLProperty("deliveryMethodId", "text"))
                .createTable(database);

        // create table EticketDetailItems
        new SQLTableBuilder("EticketDetailItems")
                .addProperty(new SQLProperty("id", "integer")
                        .setAsPrimaryKey())
                .addProperty(new SQLProperty("transactionId", "text")
                        .setAsPrimaryKey())
                .addProperty(new SQLProperty("userId", "text"))
                .addProperty(new SQLProperty("code", "text")
                        .setAsDenyingNull())
                .addProperty(new SQLProperty("name", "text")
                        .setAsDenyingNull())
                .addProperty(new SQLProperty("quantity", "integer")
                        .setAsDenyingNull())
                .addProperty(new SQLProperty("additionalData", "text"))
                .addProperty(new SQLProperty("price", "double"))
                .createTable(database);

        //create table MovieReminders
        new SQLTableBuilder("MovieReminders")
                .addProperty(new SQLProperty("code", "text").setAsPrimaryKey())
                .createTable(database);

        // create table LocalDetail
        new SQLTableBuilder("LocalDetail")
                .addProperty(new SQLProperty("id", "integer").setAsPrimaryKey())
                .addProperty(new SQLProperty("first_name", "text").setAsDenyingNull())
                .addProperty(new SQLProperty("last_name", "text").setAsDenyingNull())
                .addProperty(new SQLProperty("email_address", "text").setAsDenyingNull())
                .addProperty(new SQLProperty("phone_number", "text").setAsDenyingNull())
                .addProperty(new SQLProperty("password", "text").setAsDenyingNull())
                .addProperty(new SQLProperty("id_number", "text").setAsDenyingNull())
                .addProperty(new SQLProperty("marketing_consent", "integer").setAsDenyingNull())
                .createTable(database);

        // The transaction must be marked successful before it ends, or every CREATE TABLE above is
        // rolled back.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
            * <p>
            * Migrates older schemas (dropping everything if a step fails), then recreates missing tables
            * </p>
            */
            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                // All migration steps share one transaction, and a failure in any step leads to
                // dropAllTables in the catch block below.
                database.beginTransaction();
                try {
                    // The checks are cumulative rather than else-if, so an old database runs every
                    // later step in order; for example, oldVersion 28 runs the <29, <30, <31 and
                    // <32 blocks.
                    if(oldVersion < 19) {
                        database.execSQL("DROP TABLE IF EXISTS Etickets");
                        database.execSQL("DROP TABLE IF EXISTS EticketDetailItems");
                    }
                    // The table may already have been dropped by the <19 step, and an ALTER on a
                    // missing table would throw; onCreate later rebuilds it with deliveryMethodId
                    // already included.
                    if(oldVersion < 20 &&
                            doesTableExist(database, "Etickets")) {
                        database.execSQL("ALTER TABLE Etickets ADD COLUMN deliveryMethodId text");
                    }
                    if(oldVersion < 21) {
                        // Unlike the Etickets step, this step does not check that the table
                        // exists; a missing Cinemas table throws SQLiteException, which leads to
                        // the drop-all path.
                        database.execSQL("ALTER TABLE Cinemas ADD COLUMN url text");
                    }
                    if(oldVersion < 29) {
                        // A dropped table comes back empty from onCreate with the current column
                        // set, so its stored rows are lost.
                        database.execSQL("DROP TABLE IF EXISTS LocalDetail");
                    }
                    if(oldVersion < 30) {
                        database.execSQL("DROP TABLE IF EXISTS EticketDetailItems");
                    }
                    if(oldVersion < 31) {
                        database.execSQL("DROP TABLE IF EXISTS LocalDetail");
                        database.execSQL("DROP TABLE IF EXISTS EticketDetailItems");
                        // Besides dropping the tables, this step clears the stored login flag.
                        // This relies on PreferencesManager.initPreferencesManager having run
                        // before the database is opened.
                        PreferencesManager.getInstance().setIsLogin(false);
                    }
                    if(oldVersion < 32) {
                        // Rows that already exist read the DEFAULT value 'mapi' in the new column.
                        database.execSQL("ALTER TABLE Movies ADD COLUMN api_source text DEFAULT 'mapi'");
                        database.execSQL("ALTER TABLE Cinemas ADD COLUMN api_source text DEFAULT 'mapi'");
                    }
                } catch (SQLiteException ex) {
                    // Any failed step is reported, then every table is dropped. The transaction is
                    // still marked successful below, so the drops are committed and onCreate
                    // starts from an empty schema.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    dropAllTables(database);
                }
                database.setTransactionSuccessful();
                database.endTransaction();
                // This runs outside the migration transaction. Tables that survived are left as
                // they are because of IF NOT EXISTS, and dropped ones are recreated.
                onCreate(database);
            }

            /**
             * Reads all table names first and closes the cursor, and only then issues the DROP
             * statements.
             */
            private void dropAllTables(SQLiteDatabase database) {
                // Get all table names
                Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
                List<String> tables = new ArrayList<>();
                while (cursor.moveToNext()) {
                    tables.add(cursor.getString(0));
                }
                cursor.close();

                // Drop each table
                for (String table : tables) {
                    // Names beginning with sqlite_ are SQLite's internal tables, such as
                    // sqlite_sequence, which SQLite does not allow to be dropped.
                    if (table.startsWith("sqlite_")) {
                        continue; // Skip system tables
                    }
                    String dropQuery = "DROP TABLE IF EXISTS " + table;
                    try {
                        database.execSQL(dropQuery);
                    } catch (Exception e) {
                        // A failed drop is recorded and the loop continues, so one bad table does
                        // not stop the others from being dropped.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

         /**
                 * <p>
                 * Helper method to check the existence of a table with a given name
                 * </p>
                 */
                 public boolean doesTableExist(SQLiteDatabase database, String tableName) {
                  // The name is matched exactly against tbl_name in sqlite_master; DISTINCT
                  // collapses the table's own entry and any index or trigger entries on it into at
                  // most one row.
                  Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
                  if(cursor!=null) {
                      // Only whether a row exists matters; the row itself is never read.
                      if(cursor.getCount()>0) {
                          cursor.close();
                          return true;
                      }
                      cursor.close();
                  }
                  return false;
                }
            }
