package com.android.shuguotalk_lib.datebase.service;

/**
 * The DAO type of LocationDao: exactly the LocationDbService operations that DefaultDBServiceImpl stores
 * it as.
 */
public interface ILocationDao extends LocationDbService {
}
