/*
 * Gson model for one ticket inside a booking's Tickets list.
 */
package com.jalnolor.app.mvc.model.global.data_types

import com.google.gson.annotations.SerializedName

/**
 * Some property names differ from their JSON keys: code reads DeliveryType and id reads
 * TicketSequenceNumber. Every field is nullable, so a key missing from the JSON leaves that field
 * null.
 */
data class TicketRegalResponse (@SerializedName("MovieName") var movieName: String?,
                                @SerializedName("SessionId") var sessionId: String?,
                                @SerializedName("DeliveryType") var code: String?,
                                @SerializedName("TicketSequenceNumber") var id : String?,
                                @SerializedName("PriceInCentes") var price : Double?, //cents

                                @SerializedName("SeatNumber") var seatNum : String?,
                                @SerializedName("SeatRowId") var seatRow : String?)
