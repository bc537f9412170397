/*
 * Declares inserting a message and listing the messages for a given from value.
 */
package com.android.shuguotalk_lib.datebase.service;

import com.android.shuguotalk_lib.message.data.Message;

import java.util.List;

public interface MessageDbService {
	void insertMessage(Message m);

	List<Message> getMessages(String from);
}
