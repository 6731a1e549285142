package com.jalnolor.app.mvc.model.global.data_types

import com.google.gson.annotations.SerializedName

/**
 * siteId and eventDate are read from the CinemaId and BookingDate keys.
 */
data class BookingRegalResponse (@SerializedName("BookingId") var transactionId: String?,
                                 @SerializedName("BookingNumber") var bookingNumber: String?,
                                 @SerializedName("CinemaId") var siteId: String?,
                                 @SerializedName("BookingDate") var eventDate: String?,

                                 var screenNum: String? = "screenNum",
                                 var deliveryType: String? = "deliveryType",

                                 @SerializedName("Tickets") var tickets: List<TicketRegalResponse>?,
                                 @SerializedName("FilmCode") var filmCode: String? = null,
                                 @SerializedName("Rating") var rating: String? = null)
