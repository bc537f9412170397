package com.android.shuguotalk_lib.datebase.service;

/**
 * The DAO type of MessageDao: exactly the MessageDbService operations that DefaultDBServiceImpl stores
 * it as.
 */
public interface IMessageDao extends MessageDbService {
}
