/*
 * Holds one line of an e-ticket as a read-only value: the full constructor sets every field once,
 * the getters only read them, and @Parcel lets Parceler carry it between Android components.
 */
package com.jalnolor.app.mvc.model.global.data_types;

import org.parceler.Parcel;

/**
 * One line of an e-ticket: quantity tickets of one type (code, e.g. "ADULT"), additionalData the
 * seats, price in the currency's main unit. (id, transactionId) is its key.
 */
@Parcel
public class EticketDetailItem {

    int id;
    String transactionId;
    String userId;
    String code;
    String name;
    int quantity;
    String additionalData;
    double price;

    /**
     * Parceler needs this empty constructor to build the object before it fills in the fields.
     */
    public EticketDetailItem() {
    }

    /**
     * Values are stored exactly as given, with no null checks. Callers that read the strings must
     * be ready for null.
     */
    public EticketDetailItem(int id, String transactionId, String userId, String code, String name, int quantity, String additionalData, double price) {
        this.id = id;
        this.transactionId = transactionId;
        this.userId = userId;
        this.code = code;
        this.name = name;
        this.quantity = quantity;
        this.additionalData = additionalData;
        this.price = price;
    }

    public int getId() {
        return id;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getAdditionalData() {
        return additionalData;
    }

    public double getPrice() {
        return price;
    }
}
