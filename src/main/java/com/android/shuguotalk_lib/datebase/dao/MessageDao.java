/*
 * Stores talk records in the sgtalkrecord table and reads them back by room. insertMessage writes
 * the row and then gives the same message, in a one-item list, to MessageController's onMessage.
 * getMessages rebuilds Message objects for one roomid. Time and duration are stored as text and
 * read back from text. One instance is created on the first getInstance call and shared.
 */
package com.android.shuguotalk_lib.datebase.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.datebase.service.IMessageDao;
import com.android.shuguotalk_lib.message.MessageController;
import com.android.shuguotalk_lib.message.data.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageDao implements IMessageDao {

    private static MessageDao instance;

    private static final byte[] lock = new byte[0];

    private IDBService dbService;

    public static MessageDao getInstance(IDBService dbService) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MessageDao(dbService);
                }
            }
        }
        return instance;
    }

    private MessageDao(IDBService dbService) {
        this.dbService = dbService;
    }

    /**
     * Time and duration become text through + "", and getMessages parses time back with
     * Long.parseLong, so a time of 42 is stored as "42" and read back as 42.
     */
    private ContentValues toContentValues(Message msg) {
        ContentValues cv = new ContentValues();
        cv.put("groupid", msg.getGroupId());
        cv.put("attachurl", msg.getAttachUrl());
        cv.put("fromuid", msg.getFromUid());
        cv.put("time", msg.getmTime() + "");
        cv.put("roomid", msg.getRoomId());
        cv.put("type", msg.getType());
        cv.put("DURATION", msg.getTiming() + "");
        return cv;
    }

    @Override
    public void insertMessage(Message msg) {
        //写入数据库
        ContentValues cv = toContentValues(msg);
        dbService.insert("sgtalkrecord", cv);
        //通知MessageController
        MessageController controller = MessageController.getInstance();
        // onMessage takes a list, so the single message is wrapped in one.
        ArrayList<Message> messages = new ArrayList<Message>();
        messages.add(msg);
        controller.onMessage(messages);
    }

    @Override
    public List<Message> getMessages(String roomId) {
        // Always returns a list, which is empty when there is no database or no matching row.
        List<Message> messageList = new ArrayList<Message>();
        SQLiteDatabase bd = dbService.DatabaseReadableGet();
        if (bd != null) {
            // roomId is placed straight into the selection, and no order is given, so rows come
            // back in whatever order SQLite returns them.
            Cursor cr = bd.query("sgtalkrecord", null, "roomid=" + roomId,
                    null, null, null, null);
            MLog.i("UserDao", "getMessage cr = " + cr);
            if (cr != null) {
                MLog.i("UserDao", "getMessage count = " + cr.getCount());
                // The cursor starts before the first row, so moveToNext visits each row once, and
                // an empty result skips the loop.
                while (cr.moveToNext()) {
                    Message msg = new Message();
                    msg.setFromUid(cr.getString(cr.getColumnIndex("fromuid")));
                    msg.setGroupId(cr.getString(cr.getColumnIndex("groupid")));
                    // roomid is read as an int and turned back into text.
                    msg.setRoomId(Integer.toString(cr.getInt(cr.getColumnIndex("roomid"))));
                    msg.setAttachUrl(cr.getString(cr.getColumnIndex("attachurl")));
                    msg.setType(cr.getString(cr.getColumnIndex("type")));
                    String time = cr.getString(cr.getColumnIndex("time"));
                    // An empty or null time leaves the Message's own default in place, and the
                    // same holds for the duration below.
                    if (!TextUtils.isEmpty(time)) {
                        msg.setmTime(Long.parseLong(time));
                    }
                    String timing = cr.getString(cr.getColumnIndex("DURATION"));
                    if (!TextUtils.isEmpty(timing)) {
                        msg.setTiming(timing);
                    }
                    messageList.add(msg);
                }
                cr.close();
            }
            // The database is closed only when one was obtained; the cursor was already closed
            // above.
            dbService.DatabaseReadableClose(bd);
        }
        return messageList;
    }
}
