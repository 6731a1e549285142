/*
 * Abstract base for the table handlers. Its constructor opens one writable SQLiteDatabase into a
 * static field, so every subclass instance shares a single connection, and a transaction begun
 * through one handler also covers writes made through another. It supplies helpers for building an
 * SQL IN list from model values, for wrapping batch inserts in a transaction, and for storing
 * string arrays as JSON text in a single column.
 */
package com.jalnolor.app.mvc.model.sql.handlers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalnolor.app.mvc.model.global.data_types.appendix.InfoTypeMethods;
import com.jalnolor.app.mvc.model.sql.tables.SQLHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseHandler {
    /**
     * Shared by all handler instances and subclasses; it is set by whichever constructor first
     * finds it null or closed.
     */
    static SQLiteDatabase database;

    BaseHandler(Context context) {
        // The application context is passed so the helper is not tied to the lifetime of the
        // caller's Context.
        SQLiteOpenHelper dbHelper = SQLHelper.getInstance(context.getApplicationContext());
        if(database == null || !database.isOpen())
            database = dbHelper.getWritableDatabase();
    }

    /**
     * Joins each item's database value inside parentheses, for example values giving 3 and 7
     * produce "(3, 7)". An empty list gives "()".
     */
    public static <T extends InfoTypeMethods> String generateValuesQuery(List<T> values)
    {
        String valuesArg = "(";
        for(int i = 0; i < values.size(); ++i)
        {
            if(i > 0)
                valuesArg += ", ";

            T info = values.get(i);
            valuesArg += info.getDatabaseQueryValue();
        }
        valuesArg += ")";

        return valuesArg;
    }

    public void beginTransaction()
    {
        database.beginTransaction();
    }

    public void commitTransaction()
    {
        // Must follow beginTransaction; marking the transaction successful before ending it is
        // what commits the writes instead of rolling them back.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * With startTransactionInside false, the caller must already hold a transaction or each
     * InsertItem commits on its own.
     */
    public void InsertList(List<? extends Object> list, boolean startTransactionInside)
    {
        if(startTransactionInside)
            beginTransaction();

        for(int i = 0; i < list.size(); ++i)
        {
            InsertItem(list.get(i));
        }

        if(startTransactionInside)
            commitTransaction();
    }

    /**
     * Parses stored JSON array text back into strings. Null input, or text that is not a JSON
     * array, returns null, and the parse failure is logged.
     */
    String[] ToArray(String array)
    {
        String[] arr = null;
        if(array != null) {
            try {
                JSONArray jsArr = new JSONArray(array);
                arr = new String[jsArr.length()];
                for (int i = 0; i < jsArr.length(); ++i)
                    arr[i] = jsArr.getString(i);
            } catch (JSONException e) {
                Log.e("ErrorMSG", this.getClass().getName() + " " + array);
                e.printStackTrace();
            }
        }
        return arr;
    }

    //builds a json Array to save strings as array
    String arrToString(String[] attrs)
    {
        // Null is stored as an empty string. On the way back, ToArray fails to parse that string
        // and returns null after logging.
        if(attrs == null)
            return "";

        String array = "[";
        for(int i = 0; i < attrs.length; ++i)
        {
            if(i > 0)
                array += ", ";
            // quote escapes the string and wraps it in double quotes, so {"3D", "VIP"} becomes
            // ["3D", "VIP"].
            array += JSONObject.quote(attrs[i]);
        }
        array += "]";
        return array;
    }

    public abstract List<?> getAll();
    public abstract void ClearTable();
    public abstract long InsertItem(Object item);
    public abstract int RemoveUnlisted(List<?> values);
    public abstract Object convertToModel(Cursor row);

}
