/*
 * Gson model that wraps the booking object found under the Booking key.
 */
package com.jalnolor.app.mvc.model.global.data_types

import com.google.gson.annotations.SerializedName

data class BookingRegalResponseWrapper (@SerializedName("Booking") var booking: BookingRegalResponse)
