/*
 * Persists e-tickets in the Etickets table, one row per transaction, with a refund flag and a
 * numeric sort key for the event date. Reads are scoped by user: rows with a null userId are
 * returned both to signed-out callers and to every user. Deletes work by user, by a list of
 * tickets, or by site and transaction together. The line items of each ticket live in
 * EticketDetailItems.
 */
package com.jalnolor.app.mvc.model.sql.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnolor.app.mvc.model.global.data_types.Eticket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EticketsSQLHandler extends BaseHandler {
    public EticketsSQLHandler(Context context) {
        super(context);
    }

    @Override
    public Eticket convertToModel(Cursor row) {
        return new Eticket(
                row.getString(0), //transactionId
                row.getString(1),//referenceNumber
                row.getString(2),//event name
                row.getInt(3),//siteId
                row.getInt(4) == 1,//isRefunded
                row.getString(5),//eventDate
                row.getInt(7),//eventId
                row.getString(8),//film code
                row.getString(9),//certificate
                row.getString(10),//screenNum
                row.getString(11),//userId
                row.getString(12),//deliveryMethodId
                null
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
        database.execSQL("DELETE FROM Etickets");
    }

    public List<Eticket> getAllActiveEtickets(String userId)
    {
        List<Eticket> items = new ArrayList<>();
        // For userId "u1" the filter becomes "(userId == ? OR userId is NULL)". For null it
        // becomes "( userId is NULL)" with no arguments, so only ownerless tickets are returned.
        String[] userIdArgs = userId  == null ? new String[] {} : new String[] {userId}; //finds etickets associated with null or with user-specific ids
        String preparedUserIdSql = userId == null ? "" : "userId == ? OR";
        // Refunded tickets are excluded, and the numeric sort key puts the earliest event first.
        String sql = String.format("SELECT * FROM Etickets WHERE isRefunded == 0 AND (%s userId is NULL) ORDER BY eventDate_sort ASC", preparedUserIdSql);
        Cursor c = database.rawQuery(sql, userIdArgs);
        for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
        {
            items.add(convertToModel(c));
        }
        c.close();
        return items;
    }

    public Eticket getEticket(String transactionId, String userId)
    {
        Eticket ticket;
        // A null userId matches only ownerless rows, because "== NULL" would never be true in SQL.
        // When nothing matches, the method returns null.
        String preparedUserIdSql = userId == null ? "userId IS NULL" : "userId == ?";
        String[] args = userId  == null ? new String[] {transactionId + ""} : new String[] {transactionId + "", userId};
        String sql = String.format("SELECT * FROM Etickets WHERE transactionId == ? AND %s LIMIT 1", preparedUserIdSql);
        Cursor c = database.rawQuery(sql, args);
        if(c.moveToFirst())
            ticket = convertToModel(c);
        else
            ticket = null;
        c.close();
        return ticket;
    }

    public void deleteAllEticketsAssociatedWithUser(String userId)
    {
        String sql = "DELETE FROM Etickets WHERE userId == ?";
        database.execSQL(sql, new Object[] {userId});
    }

    /**
     * Builds one placeholder per ticket. For three tickets the string grows "(?" then "(?, ?" then
     * "(?, ?, ?", because each pass turns the previous sentinel suffix into ", " before appending
     * a new one. The last sentinel is then stripped, giving "(?, ?, ?)". An empty list gives "()"
     * with no arguments.
     */
    public void deleteEtickets(List<Eticket> etickets)
    {
        String preparedQuery = "(";
        String addition = ",;;@#$";
        List<String> args = new ArrayList<>();
        for(Iterator<Eticket> iterator = etickets.iterator(); iterator.hasNext();)
        {
            Eticket eticket = iterator.next();
            args.add(eticket.getTransactionId());

            preparedQuery = preparedQuery
                    .replace(addition, ", ") + "?" + addition;
        }
        preparedQuery = preparedQuery.replace(addition, "") + ")";

        String sql = "DELETE FROM Etickets WHERE transactionId IN " + preparedQuery;
        database.execSQL(sql, args.toArray());
    }

    public void deleteEticket(int siteId, String transactionId)
    {
        // The ticket is deleted only when both the site and the transaction match.
        String sql = "DELETE FROM Etickets WHERE siteId == ? and transactionId == ?";
        database.execSQL(sql, new Object[] {siteId, transactionId});
    }

    @Override
    public long InsertItem(Object item) {
        // Any type other than Eticket throws ClassCastException.
        Eticket eticket = (Eticket) item;


        ContentValues cv = new ContentValues();

        cv.put("transactionId", eticket.getTransactionId());
        cv.put("referenceNumber", eticket.getReferenceNumber());
        cv.put("eventName", eticket.getEventName());
        cv.put("siteId", eticket.getSiteId());
        // Stored as 1 or 0 to match the "== 1" check in convertToModel and the "isRefunded == 0"
        // filter.
        cv.put("isRefunded", eticket.getIsRefunded() ? 1 : 0);
        cv.put("eventDate", eticket.getEventDate());
        // Supplies the numeric key that getAllActiveEtickets orders by.
        cv.put("eventDate_sort", eticket.getEventDataSortedNum());
        cv.put("eventId", eticket.getEventId());
        cv.put("filmCode", eticket.getFilmCode());
        cv.put("certificationCode", eticket.getCertificationCode());
        cv.put("screenNum", eticket.getScreenNum());
        cv.put("userId", eticket.getUserId());
        cv.put("deliveryMethodId", eticket.getDeliveryMethodId());

        // Re-inserting a transaction that clashes on a unique key overwrites the stored ticket.
        return database.insertWithOnConflict("Etickets", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
