/*
 * Pairs a sender tag with the message text; both are set once in the constructor and only read
 * afterwards, nulls included.
 */
package com.solletro.desire.util;

/**
 * One message of a Conversation: its text and who it is from ("tx" for one the user sent, anything
 * else for one received).
 */
public class TextMessage {

    private final String from;
    private final String message;

    public TextMessage(String from, String message) {
        this.from = from;
        this.message = message;
    }

    public String getFrom() {
        return from;
    }

    public String getMessage() {
        return message;
    }
}
