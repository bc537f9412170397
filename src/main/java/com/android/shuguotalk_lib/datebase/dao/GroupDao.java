/*
 * Stores chat groups and their members in two SQLite tables, sggroup and sggroupmember, which are
 * linked by group_id and reached through a shared IDBService. toContentValues and readGroup map an
 * SGGroup to and from an sggroup row. Member rows are written by insertGroupMember and
 * saveGroupMembers, and loadGroupMembers reads them back onto an existing SGGroup. saveGroups
 * replaces the whole group table and then fills each given group with its stored members, while
 * saveGroupMap goes the other way and loads every stored group into a caller's map. Delete methods
 * remove member rows before group rows.
 */
package com.android.shuguotalk_lib.datebase.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.datebase.service.IGroupDao;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupDao implements IGroupDao {

    /**
     * Shared instance, built on the first getInstance call; later calls return it and ignore the
     * dbService they pass.
     */
    private static GroupDao instance;

    /**
     * Zero-length array used only as the monitor for creating the instance in getInstance.
     */
    private static final byte[] lock = new byte[0];

    private IDBService dbService;

    /**
     * The outer null test skips locking once the instance exists, and the inner test stops a
     * second thread that also saw null from building another one.
     */
    public static GroupDao getInstance(IDBService dbService) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new GroupDao(dbService);
                }
            }
        }
        return instance;
    }

    private GroupDao(IDBService dbService) {
        this.dbService = dbService;
    }

    @Override
    public void insertGroup(SGGroup group) {
        // Writes the same fourteen columns that readGroup reads back, so a stored group
        // round-trips all of these fields.
        ContentValues cv = toContentValues(group);
        dbService.insert("sggroup", cv);
    }

    /**
     * Fills the group from the cursor's current row, so the caller must already have moved the
     * cursor onto a row; columns are found by name, so their order in the table does not matter.
     */
    private void readGroup(Cursor cr, SGGroup sgGroup) {
        sgGroup.setGroupId(cr.getString(cr.getColumnIndex("group_id")));
        // room_id is read as an int and turned back into text, so a stored 7 comes back as "7".
        sgGroup.setRoomId(Integer.toString(cr.getInt(cr.getColumnIndex("room_id"))));
        sgGroup.setOwner(cr.getString(cr.getColumnIndex("owner_id")));
        sgGroup.setOwneruname(cr.getString(cr.getColumnIndex("owner_username")));
        sgGroup.setOwnerrname(cr.getString(cr.getColumnIndex("owner_nickname")));
        sgGroup.setOwnerremarks(cr.getString(cr.getColumnIndex("owner_remarks")));
        sgGroup.setGroupLevel(cr.getInt(cr.getColumnIndex("groupLevel")));
        sgGroup.setMemberCount(cr.getInt(cr.getColumnIndex("member_count")));
        sgGroup.setDisplayName(cr.getString(cr.getColumnIndex("display_name")));
        sgGroup.setType(cr.getString(cr.getColumnIndex("type")));
        sgGroup.setSign(cr.getString(cr.getColumnIndex("sign")));
        sgGroup.setWaveLength(cr.getString(cr.getColumnIndex("wave_length")));
        sgGroup.setLogo(cr.getString(cr.getColumnIndex("logo")));
        sgGroup.setChannelCode(cr.getString(cr.getColumnIndex("channel_code")));
    }

    private ContentValues toContentValues(SGGroup group) {
        ContentValues cvs = new ContentValues();

        cvs.put("group_id", group.getGroupId());
        cvs.put("room_id", group.getRoomId());
        cvs.put("display_name", group.getDisplayName());
        cvs.put("groupLevel", group.getGroupLevel());
        cvs.put("channel_code", group.getChannelCode());
        cvs.put("wave_length", group.getWaveLength());
        cvs.put("sign", group.getSign());
        cvs.put("logo", group.getLogo());
        cvs.put("owner_id", group.getOwner());

        cvs.put("owner_username", group.getOwneruname());
        cvs.put("owner_nickname", group.getOwnerrname());
        cvs.put("owner_remarks", group.getOwnerremarks());

        cvs.put("member_count", group.getMemberCount());
        cvs.put("type", group.getType());

        return cvs;
    }

    /**
     * Calls addMember once for each sggroupmember row with this group's id and never clears
     * earlier members. The caller owns db and closes it. Any exception is printed and swallowed,
     * which leaves the group with the members added before the failure.
     */
    private void loadGroupMembers(SQLiteDatabase db, SGGroup sgGroup) {
        Cursor cursor = null;
        try {
            String sql = "select * from sggroupmember where group_id = ?;";

            MLog.i("GroupDao", "loadGroupMemberForGroup  sql=" + sql + " group_id=" + sgGroup.getGroupId());
            cursor = db.rawQuery(sql, new String[]{sgGroup.getGroupId()});
            // The getCount check guards moveToFirst, and the do/while then visits each row once;
            // an empty result adds nothing.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    SGGroupMember sgGroupMember = new SGGroupMember();
                    // Takes the id from the group rather than the row; the two are equal because
                    // the query filters on it.
                    sgGroupMember.setGroupId(sgGroup.getGroupId());
                    sgGroupMember.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                    sgGroupMember.setUname(cursor.getString(cursor.getColumnIndex("uname")));
                    sgGroupMember.setRname(cursor.getString(cursor.getColumnIndex("rname")));
                    sgGroupMember.setBname(cursor.getString(cursor.getColumnIndex("bname")));
                    sgGroupMember.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));

                    sgGroupMember.setTalkLevel(cursor.getInt(cursor
                            .getColumnIndex("talk_level")));
                    sgGroupMember.setManageLevel(cursor.getInt(cursor
                            .getColumnIndex("manage_level")));
                    sgGroup.addMember(sgGroupMember);
                } while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // Closes the cursor even when reading throws, but leaves the database open for the
            // caller.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void insertGroupMember(SGGroupMember member) {
        ContentValues cvs = new ContentValues();
        cvs.put("group_id", member.getGroupId());
        cvs.put("uid", member.getUid());
        cvs.put("uname", member.getUname());
        cvs.put("rname", member.getRname());
        cvs.put("bname", member.getBname());
        cvs.put("photo", member.getPhoto());
        cvs.put("talk_level", member.getTalkLevel());
        cvs.put("manage_level", member.getManageLevel());
        // SQLite REPLACE deletes any existing row that clashes with a unique key of the table and
        // then inserts this one, so saving a member twice does not add a second conflicting row.
        replaceRow("sggroupmember", cvs);
    }

    private void replaceRow(String table, ContentValues cvs) {
        SQLiteDatabase db = dbService.DatabaseWritableGet();
        if (db != null) {
            db.replace(table, null, cvs);
        }
        // Runs even when no database was obtained, in which case DatabaseWritableClose receives
        // null.
        dbService.DatabaseWritableClose(db);
    }

    @Override
    public void deleteGroup(String groupId) {
        String sql = String.format("delete from sggroup where group_id in (%s);", groupId);
        // The logged statement is the group delete, though the member delete below runs first.
        MLog.i("GroupDao", "groupDeleteById:" + sql);
        // members are deleted before the group itself
        sql = String.format("delete from sggroupmember where group_id in (%s);", groupId);
        dbService.del(sql);
        sql = String.format("delete from sggroup where group_id in (%s);", groupId);
        dbService.del(sql);
    }

    @Override
    public void saveGroupMembers(String groupId, Collection<SGGroupMember> members) {
        String sql = String.format("delete from sggroupmember where group_id in (%s);", groupId);
        MLog.i("GroupDao", "saveGroupMembers:" + sql);
        dbService.del(sql);

        MLog.i("GroupDao", "saveGroupMembers members:" + members.size());
        // An empty collection stops after the delete, which leaves the group with no member rows.
        if (members != null && members.size() > 0) {
            List<ContentValues> list = new ArrayList<ContentValues>();
            ContentValues cvs;
            for (SGGroupMember member : members) {
                cvs = new ContentValues();
                cvs.put("group_id", member.getGroupId());
                cvs.put("uid", member.getUid());
                cvs.put("uname", member.getUname());
                cvs.put("rname", member.getRname());
                cvs.put("bname", member.getBname());
                cvs.put("photo", member.getPhoto());

                cvs.put("talk_level", member.getTalkLevel());
                cvs.put("manage_level", member.getManageLevel());

                list.add(cvs);
            }
            dbService.insert("sggroupmember", list);
        }
    }

    @Override
    public void saveGroups(Collection<SGGroup> groups) {
        List<ContentValues> list = new ArrayList<ContentValues>();
        for (SGGroup group : groups) {
            list.add(toContentValues(group));
        }
        dbService.clear("delete from sggroup;");
        dbService.insert("sggroup", list);

        // Reads stored members back into the caller's own group objects, adding them to any
        // members those objects already hold.
        SQLiteDatabase db = dbService.DatabaseReadableGet();

        for (SGGroup group : groups) {
            loadGroupMembers(db, group);
        }

        dbService.DatabaseReadableClose(db);
    }

    @Override
    public void deleteGroups(List<String> groupIds) {
        // A null or empty list returns at once, so it never runs a statement with an empty IN
        // list.
        if (groupIds == null || groupIds.size() < 1) {
            return;
        }

        // List.toString gives "[12, 34]"; cutting off the first and last characters leaves "12,
        // 34" for the IN list.
        String str = groupIds.toString();
        str = str.substring(1, str.length() - 1);
        String sql = String.format("delete from sggroupmember "
                + "where group_id in (%s);", str);

        String sql2 = String.format("delete from sggroup "
                + "where group_id in (%s);", str);

        // Member rows go first, matching the order used in deleteGroup.
        dbService.del(sql);
        dbService.del(sql2);
    }

    @Override
    public void saveGroupMap(Map<String, SGGroup> groupList) {
        Cursor cursor = null;
        MLog.i("GroupDao", "groupLoad");
        SQLiteDatabase sqLiteDatabase = dbService.DatabaseReadableGet();

        if (sqLiteDatabase != null) {
            try {
                cursor = sqLiteDatabase.rawQuery("select * from sggroup;", null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    groupList.clear();
                    do {
                        SGGroup group = new SGGroup();
                        readGroup(cursor, group);
                        groupList.put(group.getGroupId(), group);
                    } while (cursor.moveToNext());
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        // Loads members for every key in the map, including entries that were already there before
        // this call.
        Set<String> allGroupId = groupList.keySet();
        for (String groupId : allGroupId) {
            SGGroup sgGroup = groupList.get(groupId);
            loadGroupMembers(sqLiteDatabase, sgGroup);
            MLog.i("GroupDao", "after loadGroupMemberForGroup:" + sgGroup);
        }

        dbService.DatabaseReadableClose(sqLiteDatabase);
    }

    @Override
    public void updateGroup(
            SGGroup sggroup) {
        // Writes the same columns as toContentValues but through replaceRow, so a row that clashes
        // on a unique key is overwritten instead of added beside it.
        ContentValues cvs = new ContentValues();
        cvs.put("group_id", sggroup.getGroupId());
        cvs.put("room_id", sggroup.getRoomId());
        cvs.put("display_name", sggroup.getDisplayName());
        cvs.put("channel_code", sggroup.getChannelCode());
        cvs.put("groupLevel", sggroup.getGroupLevel());
        cvs.put("owner_id", sggroup.getOwner());
        cvs.put("owner_username", sggroup.getOwneruname());
        cvs.put("owner_nickname", sggroup.getOwnerrname());
        cvs.put("owner_remarks", sggroup.getOwnerremarks());
        cvs.put("wave_length", sggroup.getWaveLength());
        cvs.put("member_count", sggroup.getMemberCount());
        cvs.put("logo", sggroup.getLogo());
        cvs.put("type", sggroup.getType());
        cvs.put("sign", sggroup.getSign());
        replaceRow("sggroup", cvs);
    }

    @Override
    public void updateGroupMembers(
            String group_id, Collection<String> uids) {
        // Deletes, and does not update, the listed uids from the group; the collection is turned
        // into a list the same way as in deleteGroups, so ["5", "9"] becomes "5, 9".
        String params = uids.toString();
        params = params.substring(1, params.length() - 1);
        String sql = String.format("delete from sggroupmember "
                + "where group_id=%s and uid in (%s);", group_id, params);
        dbService.del(sql);
    }
}
