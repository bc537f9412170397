package com.android.shuguotalk_lib.datebase.service;

/**
 * The DAO type of GroupDao: exactly the GroupDbService operations that DefaultDBServiceImpl stores
 * it as.
 */
public interface IGroupDao extends GroupDbService {
}
