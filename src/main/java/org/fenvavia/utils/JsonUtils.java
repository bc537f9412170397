package org.fenvavia.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON of the ext beans; only their @Expose fields are read.
 */
public class JsonUtils {
	private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	public static <T> T fromJson(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}
}
