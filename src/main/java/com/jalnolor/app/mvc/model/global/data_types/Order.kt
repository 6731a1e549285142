/*
 * Gson model whose Booking key holds a nested wrapper, which itself holds a Booking key.
 */
package com.jalnolor.app.mvc.model.global.data_types

import com.google.gson.annotations.SerializedName

data class Order (@SerializedName("Booking") var booking : BookingRegalResponseWrapper)
