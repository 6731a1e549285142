/*
 * Stores the line items of e-ticket transactions in EticketDetailItems, grouped by transactionId.
 * Items are written one by one or through InsertList, read back per transaction, and deleted per
 * transaction. deleteAllUnlistedItems drops every item whose transactionId no longer appears in
 * Etickets, which cleans up after tickets are removed through EticketsSQLHandler.
 */
package com.jalnolor.app.mvc.model.sql.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnolor.app.mvc.model.global.data_types.EticketDetailItem;

import java.util.ArrayList;
import java.util.List;

public class EticketDetailItemsSQLHandler extends BaseHandler {
    public EticketDetailItemsSQLHandler(Context context) {
        super(context);
    }

    @Override
    public long InsertItem(Object item) {
        // Any type other than EticketDetailItem throws ClassCastException.
        EticketDetailItem detailItem = (EticketDetailItem) item;


        ContentValues cv = new ContentValues();

        cv.put("id", detailItem.getId());
        cv.put("transactionId", detailItem.getTransactionId());
        cv.put("userId", detailItem.getUserId());
        cv.put("code", detailItem.getCode());
        cv.put("name", detailItem.getName());
        cv.put("quantity", detailItem.getQuantity());
        cv.put("additionalData", detailItem.getAdditionalData());
        cv.put("price", detailItem.getPrice());

        // A row that clashes on a unique key is replaced by the new values rather than rejected.
        return database.insertWithOnConflict("EticketDetailItems", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public EticketDetailItem convertToModel(Cursor row) {
        return new EticketDetailItem(
                row.getInt(0), //id
                row.getString(1), //transactionId
                row.getString(2),//userId
                row.getString(3),//code
                row.getString(4),//name
                row.getInt(5),//quantity
                row.getString(6),//additionalData
                row.getDouble(7)//price
        );
    }

    @Override
    public int RemoveUnlisted(List<?> values) {
        return 0;
    }

    @Override
    public List<?> getAll() {
        return null;
    }

    @Override
    public void ClearTable() {
        database.execSQL("DELETE FROM EticketDetailItems");
    }

    public List<EticketDetailItem> getItems(String transactionId)
    {
        List<EticketDetailItem> items = new ArrayList<>();
        String sql = "SELECT * FROM EticketDetailItems WHERE transactionId == ?";
        // Concatenating with "" turns a null transactionId into the text "null", so the query then
        // matches only rows whose stored id is that literal text.
        Cursor c = database.rawQuery(sql, new String[] {transactionId + ""});
        for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
        {
            items.add(convertToModel(c));
        }
        c.close();
        return items;
    }

    /**
     * Deletes every item of one transaction; the ticket row in Etickets is left untouched.
     */
    public void deleteItems(String transactionId)
    {
        String sql = "DELETE FROM EticketDetailItems WHERE transactionId == ?";
        database.execSQL(sql, new Object[] {transactionId});
    }

    public void deleteAllUnlistedItems()
    {
        String sql = "delete from EticketDetailItems where transactionId not in (select transactionId from Etickets)";
        database.execSQL(sql);
    }
}
