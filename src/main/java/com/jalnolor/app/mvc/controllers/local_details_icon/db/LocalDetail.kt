/*
 * Holds one locally stored user detail row, built either from field values or from a SQLite cursor
 * whose columns follow the primary constructor's order.
 */
package com.jalnolor.app.mvc.controllers.local_details_icon.db

import android.database.Cursor

data class LocalDetail(
    var id: Int,
    var firstName: String,
    var lastName: String,
    var emailAddress: String,
    var phoneNumber: String,
    var password: String,
    var idNumber: String,

    var marketingConsent: Boolean
) {
    /**
     * Shorter constructors fill missing strings with empty text and set marketing consent to
     * false.
     */
    constructor(id: Int, firstName: String, lastName: String, emailAddress: String, phoneNumber: String, password: String): this(id, firstName, lastName, emailAddress, phoneNumber, password, "", false)
    constructor(id: Int, firstName: String, lastName: String, emailAddress: String, phoneNumber: String): this(id, firstName, lastName, emailAddress, phoneNumber, "", "", false)
    /**
     * Reads columns by position, so the query must return them in declaration order; column 7
     * becomes true only when positive.
     */
    constructor(cursor: Cursor): this(
        cursor.getInt(0),
        cursor.getString(1),
        cursor.getString(2),
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5),
        cursor.getString(6),
        cursor.getInt(7).toBoolean()
    )
}
