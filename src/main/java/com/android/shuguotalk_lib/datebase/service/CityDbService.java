/*
 * Declares saving and reading city data in two nested-map forms: names keyed by strings and items
 * keyed by integers.
 */
package com.android.shuguotalk_lib.datebase.service;

import com.android.shuguotalk_lib.config.CityItem;

import java.util.Map;

public interface CityDbService {
	void saveCityNames(Map<String, Map<String, String>> cityNames);

	void saveCityItems(Map<Integer, Map<Integer, CityItem>> items);

	Map<String, Map<String, String>> getCityNames();

	Map<Integer, Map<Integer, CityItem>> getCityItems();
}
