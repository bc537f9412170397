/*
 * Generic shapes of chat replies. Base carries status, msg and data, and each subclass fixes only
 * the type of data, so the parser can be given one concrete class per endpoint. MessageList,
 * Contact and FindRoom wrap their items in ListData, while Image and GroupMember carry a bare
 * list.
 */
package com.android.shuguotalk_lib.message.data;

import java.util.List;

/**
 * Replies of the chat endpoints ({status, msg, data}), parsed with fastjson by MessageController.
 */
public class Result {

    public static class Base<D> {
        private int status;
        private String msg;
        private D data;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public D getData() {
            return data;
        }

        public void setData(D data) {
            this.data = data;
        }
    }

    /** data of a list reply: {list:[...]} */
    public static class ListData<T> {
        private List<T> list;

        public List<T> getList() {
            return list;
        }

        public void setList(List<T> list) {
            this.list = list;
        }
    }

    /**
     * The data of a Create reply, which holds only the room id.
     */
    public static class RoomData {
        private int roomId;

        public int getRoomId() {
            return roomId;
        }

        public void setRoomId(int roomId) {
            this.roomId = roomId;
        }
    }

    public static class Simple {
    }

    public static class Create extends Base<RoomData> {
    }

    public static class GroupMember extends Base<List<Follower>> {
    }

    public static class Clean extends Base<Object> {
    }

    /**
     * Exit leaves the type of data to the caller, unlike Clean and DeleteMember, which fix it as
     * Object.
     */
    public static class Exit<T> extends Base<T> {
    }

    public static class DeleteMember extends Base<Object> {
    }

    public static class AddMember extends Base<Object> {
    }

    public static class MessageList<T> extends Base<ListData<T>> {
    }

    public static class Contact<T> extends Base<ListData<T>> {
    }

    public static class FindRoom<T> extends Base<ListData<T>> {
    }

    /**
     * Here data is a bare list, not {list:[...]}.
     */
    public static class Image<T> extends Base<List<T>> {
    }
}
