/*
 * Declares how admins are read back as a full list and saved as a collection.
 */
package com.android.shuguotalk_lib.datebase.service;

import com.android.shuguotalk_lib.admin.Admin;

import java.util.Collection;
import java.util.List;

public interface AdminDbService {
	List<Admin> getAllAdmins();

	void saveAdmins(Collection<Admin> adminList);
}
