/*
 * Treats any positive integer as true; zero and negatives give false.
 */
@file:JvmName("LocalDetailKt")

package com.jalnolor.app.mvc.controllers.local_details_icon.db

fun Int.toBoolean(): Boolean {
    return this > 0
}
