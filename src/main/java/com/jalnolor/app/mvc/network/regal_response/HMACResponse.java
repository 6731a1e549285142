/*
 * Read-only Gson target of the nonce answer; Gson fills the private fields directly, and only
 * getters are exposed.
 */
package com.jalnolor.app.mvc.network.regal_response;

/**
 * The nonces for signing a member login: the key is derived from keyNonce, the message is the app
 * instance id plus messageNonce, signed iterations times with algorithm (SHA256, SHA384 or
 * SHA512).
 */
public class HMACResponse {

    private String id;
    private String keyNonce;
    private String messageNonce;
    /**
     * This is an int, so an answer without iterations reads as 0.
     */
    private int iterations;
    private String algorithm;

    public String getId() {
        return id;
    }

    public String getKeyNonce() {
        return keyNonce;
    }

    public String getMessageNonce() {
        return messageNonce;
    }

    public int getIterations() {
        return iterations;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
