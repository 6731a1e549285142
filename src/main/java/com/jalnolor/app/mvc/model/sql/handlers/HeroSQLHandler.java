/*
 * Persists promotional banners in the Hero table and reads them all back. InsertItem converts a
 * network banner into the model Banner, or takes a model Banner as it is, and writes its
 * navigation link, image link and alt text. getAll maps each row back through convertToModel.
 */
package com.jalnolor.app.mvc.model.sql.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnolor.app.mvc.model.global.data_types.Banner;

import java.util.ArrayList;
import java.util.List;

public class HeroSQLHandler extends BaseHandler {
    public HeroSQLHandler(Context context) {
        super(context);
    }

    /**
     * Column 0 is skipped; columns 1 to 3 are passed in the same argument order that transform
     * uses: link, image link, alt.
     */
    @Override
    public Banner convertToModel(Cursor cursor) {
        return new Banner(
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3)
        );
    }

    @Override
    public List<Banner> getAll() {
        List<Banner> list = new ArrayList<>();
        String query = "SELECT * FROM Hero";

        Cursor cursor = database.rawQuery(query, null);
        // On an empty table the cursor already sits after the last row, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(convertToModel(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    @Override
    public long InsertItem(Object item) {
        Banner banner;
        if (item instanceof com.jalnolor.app.mvc.network.cw_response.Banner) {
            banner = transform((com.jalnolor.app.mvc.network.cw_response.Banner) item);
        } else banner = (Banner) item;

        ContentValues contentValues = new ContentValues();
        contentValues.put("navigation_url", banner.navigationUrl);
        contentValues.put("image_url", banner.imageUrl);
        contentValues.put("alt", banner.alt);

        return database.insertWithOnConflict("Hero", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private Banner transform(com.jalnolor.app.mvc.network.cw_response.Banner banner) {
        return new Banner(banner.url, banner.imageUrl, banner.alt);
    }

    /**
     * No rows are pruned here and 0 is returned; the table is only emptied by ClearTable.
     */
    @Override
    public int RemoveUnlisted(List<?> list) {
        return 0;
    }

    @Override
    public void ClearTable() {
        database.execSQL("DELETE FROM Hero");
    }

}
