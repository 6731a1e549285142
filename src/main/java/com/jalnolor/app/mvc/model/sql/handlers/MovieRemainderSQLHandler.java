/*
 * Keeps film codes as reminders in the MovieReminders table, one code per row. Codes are added
 * with InsertItem, removed singly with RemoveItem or all at once with ClearTable, and checked with
 * isFilmHasRemainder. RemoveUnlisted drops reminders whose code no longer exists in Movies.
 */
package com.jalnolor.app.mvc.model.sql.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class MovieRemainderSQLHandler extends BaseHandler {

    public MovieRemainderSQLHandler(Context context) {
        super(context);
    }

    /**
     * The argument must be a String film code, or the cast throws; a row that conflicts on a
     * constraint is replaced instead of failing.
     */
    @Override
    public long InsertItem(Object filmCode) {
        String code = (String) filmCode;

        ContentValues contentValues = new ContentValues();
        contentValues.put("code", code);

        return database.insertWithOnConflict("MovieReminders", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public String convertToModel(Cursor cursor) {
        return cursor.getString(0);
    }

    @Override
    public List<String> getAll() {
        List<String> list = new ArrayList<>();
        String query = "select * from MovieReminders";

        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(convertToModel(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    /**
     * Ignores its argument and always returns 0. The left join leaves Movies.edi null for a
     * reminder with no Movies row, and those reminders are deleted.
     */
    @Override
    public int RemoveUnlisted(List<?> list) {
        String query = "DELETE FROM MovieReminders WHERE code IN (SELECT MovieReminders.code FROM MovieReminders LEFT JOIN Movies ON Movies.code=MovieReminders.code WHERE Movies.edi IS NULL)";

        database.execSQL(query);
        return 0;
    }

    @Override
    public void ClearTable() {
        String sqlTableQuery = "delete from MovieReminders";
        database.execSQL(sqlTableQuery);
    }

    public void RemoveItem(String code) {
        String query = "delete from MovieReminders where code == ?";
        database.execSQL(query, new String[]{code});
    }

    /**
     * count(*) always yields exactly one row, so reading column 0 after moveToFirst is valid even
     * when the code is absent.
     */
    public boolean isFilmHasRemainder(String code) {
        String query = "select count(*) from MovieReminders where code == ?";
        Cursor cursor = database.rawQuery(query, new String[]{code});
        cursor.moveToFirst();
        int numberOfInstance = cursor.getInt(0);

        cursor.close();
        return numberOfInstance > 0;
    }
}
