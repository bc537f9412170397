/*
 * Stores audit messages in the audit table and reads them back, keyed by their audit message id.
 * Writes build SQL text with values escaped by quote and pass it to the shared database service,
 * while reads open a readable connection, convert each row with toAuditMessage and close both
 * cursor and connection in finally. toContentValues and toAuditMessage use the same column names,
 * so the two must change together. One instance is created on the first getInstance call and
 * reused afterwards.
 */
package com.android.shuguotalk_lib.datebase.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.android.shuguotalk_lib.audit.AuditMessage;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.datebase.service.AuditDbService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 审核服务
 */
public class AuditMessageDao implements AuditDbService {

    private static AuditMessageDao instance = null;
    private static final byte[] lock = new byte[0];
    /**
     * 数据库服务操作接口
     */
    private IDBService dbService;

    private AuditMessageDao(IDBService dbService) {
        this.dbService = dbService;
    }

    /**
     * Reads the columns of the cursor's current row, so the caller must already have moved the
     * cursor onto a row.
     */
    private AuditMessage toAuditMessage(Cursor cursor) {
        AuditMessage message = new AuditMessage();

        message.setAuditMessageId(cursor.getString(cursor.getColumnIndex("audit_message_id")));
        message.setAuditMessage(cursor.getString(cursor.getColumnIndex("audit_message")));
        message.setType(cursor.getString(cursor.getColumnIndex("message_type")));
        message.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
        message.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        message.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
        message.setUserNickname(cursor.getString(cursor.getColumnIndex("user_nickname")));
        message.setUserIcon(cursor.getString(cursor.getColumnIndex("user_photo")));
        message.setState(cursor.getInt(cursor.getColumnIndex("state")));
        message.setReadState(cursor.getInt(cursor.getColumnIndex("read_state")));
        message.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
        return message;
    }

    /**
     * 获取本类实例
     *
     * @param dbService 数据库服务操作接口
     * @return 本类实例
     */

    public static AuditMessageDao getInstance(IDBService dbService) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AuditMessageDao(dbService);
                }
            }
        }
        return instance;
    }


    private ContentValues toContentValues(AuditMessage message) {

        ContentValues values = new ContentValues();
        values.put("audit_message_id", message.getAuditMessageId());
        values.put("message_type", message.getType());
        values.put("group_id", message.getGroupId());
        values.put("user_id", message.getUserId());
        values.put("user_name", message.getUserName());
        values.put("user_nickname", message.getUserNickname());
        values.put("audit_message", message.getAuditMessage());
        values.put("state", message.getState());
        values.put("read_state", message.getReadState());
        values.put("user_photo", message.getUserIcon());
        values.put("create_time", message.getCreateTime());
        return values;
    }


    @Override
    public void insertAuditMessage(AuditMessage message) {
        // Deleting any earlier row with the same type, user and group before inserting keeps only
        // the newest message for that combination. A null field is written as NULL, and since a
        // comparison with NULL is never true in SQL, no row is deleted in that case.
        String sql = String.format("delete from audit where message_type=%s and user_id=%s and group_id=%s;", quote(message.getType()), quote(message.getUserId()), quote(message.getGroupId()));
        dbService.del(sql);

        dbService.insert("audit", toContentValues(message));
    }

    @Override
    public void updateAuditStatus(String mAuditId, int status) {

        // Changing the state also marks the message read. For status 2 and id abc the statement
        // is: update audit set state = 2 ,read_state = 1 where audit_message_id='abc';
        String sql = String.format("update audit set state = %d ,read_state = 1 where audit_message_id=%s;", status, quote(mAuditId));
        dbService.update(sql);
    }


    @Override
    public void deleteAuditMessages(List<String> auditMessageIds) {
        // Builds a quoted, comma-separated id list: ids a and b give ('a', 'b'). An empty list
        // produces "in ()".
        StringBuilder strAuditIds = new StringBuilder();
        for (String auditMessageId : auditMessageIds) {
            if (strAuditIds.length() > 0) {
                strAuditIds.append(", ");
            }
            strAuditIds.append(quote(auditMessageId));
        }
        String sql = String.format("delete from audit where audit_message_id in (%s);", strAuditIds.toString());

        dbService.del(sql);
    }


    @Override
    public Map<String, AuditMessage> getAuditMessages() {
        Cursor cursor = null;
        SQLiteDatabase database = dbService.DatabaseReadableGet();
        // Created before the query, so an empty table, a missing connection or a failed query all
        // yield an empty map rather than null; rows sharing an id keep only the last one read.
        Map<String, AuditMessage> auditMessages = new HashMap<>();
        if (database != null) {
            try {
                cursor = database.rawQuery("select * from audit", null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        AuditMessage auditMessage = toAuditMessage(cursor);
                        auditMessages.put(auditMessage.getAuditMessageId(), auditMessage);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                dbService.DatabaseReadableClose(database);
            }
        }
        return auditMessages;
    }

    private static String quote(Object value) {
        // sqlEscapeString wraps the text in single quotes and doubles any inner quote, so it's
        // becomes 'it''s'; null becomes the bare keyword NULL. Numbers are turned into strings
        // first and so end up quoted.
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public void clearAuditMessages() {
        // Messages are not removed: every row is only marked read.
        String sql = String.format("update audit set read_state = 1;");
        dbService.update(sql);
    }
}
