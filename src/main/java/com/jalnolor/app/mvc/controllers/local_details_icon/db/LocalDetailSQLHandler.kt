/*
 * Stores and reads a single LocalDetail row in a SQLite table, using a shared helper's writable
 * database that is opened lazily on first use.
 */
package com.jalnolor.app.mvc.controllers.local_details_icon.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.jalnolor.app.mvc.model.sql.tables.SQLHelper

class LocalDetailSQLHandler(context: Context) {
     private val db: SQLiteDatabase by lazy {
        SQLHelper.getInstance(context.applicationContext).writableDatabase
    }
    private val tableName = "LocalDetail"

    fun insertItem(item: LocalDetail): Long {
        val value = ContentValues().apply {
            put("id", item.id)
            put("first_name", item.firstName)
            put("last_name", item.lastName)
            put("email_address", item.emailAddress)
            put("phone_number", item.phoneNumber)
            put("password", item.password)
            put("id_number", item.idNumber)
            put("marketing_consent", item.marketingConsent)
        }
        // Replace-on-conflict makes an insert with an existing id overwrite that row; returns the
        // new row id, or -1 on failure.
        return db.insertWithOnConflict(tableName, null, value, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns the first row found, or null when the table is empty; the cursor is closed before
     * returning.
     */
    val item: LocalDetail? get() {
        val query = "select * from $tableName limit 1"
        val cursor = db.rawQuery(query, null)
        var localDetail: LocalDetail? = null
        if (cursor.moveToFirst()) {
            localDetail = LocalDetail(cursor)
        }
        cursor.close()
        return localDetail
    }

    fun clear() {
        // Deletes every row, but the table itself remains.
        db.execSQL("delete from $tableName")
    }
}
