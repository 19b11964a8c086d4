/*
 * Holds one process-wide list of TextMessage objects that only grows, appended at the end and read
 * by position, with every access locked on the class so threads see a consistent size.
 */
package com.solletro.desire.util;

import java.util.ArrayList;

/**
 * The text messages of the running conversation that MessagesListAdapter lists, oldest first.
 */
public class Conversation {

    private static final ArrayList<TextMessage> messages = new ArrayList<>();

    public static synchronized int getCount() {
        return messages.size();
    }

    public static synchronized TextMessage getMessage(int position) {
        return messages.get(position);
    }

    public static synchronized void add(TextMessage message) {
        messages.add(message);
    }
}
