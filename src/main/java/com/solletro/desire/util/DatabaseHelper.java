/*
 * Stores the chat history in a SQLite table named chat inside chat.db, one row per message, keyed
 * by the partner's JID. Because the schema version is fixed at 1, onCreate builds the table once
 * and onUpgrade never runs anything. Rows are written with addChatDetail and read back per JID in
 * insertion order by getAllChatList, and delete wipes the table for every partner. The methods are
 * synchronized on the helper instance, so only calls made through the same DatabaseHelper object
 * are serialized.
 */
package com.solletro.desire.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The chat history on the device: one row a message, with the partner's bare JID it was sent to
 * or came from, and its type (0 sent by the user, 1 received).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "chat.db";
    private static final String TABLE_CHAT = "chat";

    /**
     * Holds one row as read back: type 0 or 1, the text, and the date string exactly as it was
     * stored.
     */
    public static class chatMsg {
        public int type;
        public String msg;
        public String date;
    }

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CHAT
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, type INTEGER, msg TEXT, date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The messages exchanged with jid, oldest first. */
    public synchronized ArrayList<chatMsg> getAllChatList(String jid) {
        ArrayList<chatMsg> list = new ArrayList<>();
        // The column order here fixes the indexes 0, 1 and 2 read below, and ordering by the
        // autoincrement id returns rows in insertion order; an unknown jid yields an empty list.
        try (Cursor c = getReadableDatabase().query(TABLE_CHAT, new String[]{"type", "msg", "date"}, "jid = ?",
                new String[]{jid}, null, null, "id")) {
            while (c.moveToNext()) {
                chatMsg m = new chatMsg();
                m.type = c.getInt(0);
                m.msg = c.getString(1);
                m.date = c.getString(2);
                list.add(m);
            }
        }
        return list;
    }

    public synchronized void addChatDetail(String msg, int type, String jid, String date) {
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("type", type);
        values.put("msg", msg);
        // The date is stored as free text with no parsing, so any string (for example "yesterday")
        // is accepted.
        values.put("date", date);
        getWritableDatabase().insert(TABLE_CHAT, null, values);
    }

    /** Clears the whole chat history. */
    public synchronized void delete() {
        getWritableDatabase().delete(TABLE_CHAT, null, null);
    }
}
