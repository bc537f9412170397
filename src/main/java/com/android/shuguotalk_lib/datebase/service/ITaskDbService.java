/*
 * Declares task storage keyed by order id: add, update, delete by order id, fetch one, or fetch
 * all as an ArrayList.
 */
package com.android.shuguotalk_lib.datebase.service;

import com.android.shuguotalk_lib.Task.UserTaskInfo;

import java.util.ArrayList;

public interface ITaskDbService {
	void addNewTask(UserTaskInfo task);

	void deleteTask(String orderId);

	void updateTask(UserTaskInfo task);

	ArrayList<UserTaskInfo> getAllTaskInfo();

	UserTaskInfo getTaskInfo(String orderId);
}
