/*
 * Checks that SQLTableBuilder and SQLProperty produce working tables in an in-memory SQLite
 * database: one with a two-column primary key and a default value, and one with an
 * autoincrementing integer key.
 */
package com.jalnolor.app.mvc.model.sql.tables;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SQLTableBuilderTest {

    @Test
    public void createsTableWithCompositeKeyAndDefaults() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // row and number form the key together, so the CONFLICT_REPLACE insert of A1 replaces the
        // first A1 instead of adding a row, and A2, inserted without state, gets the default free.
        new SQLTableBuilder("seats")
                .addProperty(new SQLProperty("row", "TEXT").setAsPrimaryKey())
                .addProperty(new SQLProperty("number", "INTEGER").setAsPrimaryKey())
                .addProperty(new SQLProperty("state", "TEXT").setDefaultValue("free"))
                .createTable(db);

        ContentValues seat = new ContentValues();
        seat.put("row", "A");
        seat.put("number", 1);
        db.insert("seats", null, seat);
        seat.put("state", "taken");
        db.insertWithOnConflict("seats", null, seat, SQLiteDatabase.CONFLICT_REPLACE);
        seat.put("number", 2);
        seat.remove("state");
        db.insert("seats", null, seat);

        // Ordering by number puts the replaced A1 first with taken and A2 second with free, two
        // rows in all.
        Cursor c = db.rawQuery("SELECT number, state FROM seats ORDER BY number", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("taken", c.getString(1));
        c.moveToNext();
        assertEquals("free", c.getString(1));
        c.close();
        db.close();
    }

    @Test
    public void createsTableWithAutoincrementKey() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        new SQLTableBuilder("notes")
                .addProperty(new SQLProperty("id", "integer").setAsPrimaryKey().setAsAutoincrement())
                .addProperty(new SQLProperty("text", "text"))
                .createTable(db);

        ContentValues note = new ContentValues();
        note.put("text", "first");
        // insert returns the new row id, which starts at 1 and goes up by one for each row.
        assertEquals(1, db.insert("notes", null, note));
        assertEquals(2, db.insert("notes", null, note));
        db.close();
    }
}
