/*
 * Declares a typed key-value settings store for string, boolean, int, long and float values. Each
 * type has a plain put, a put with a bCommit flag, and a get that takes a default value; commit()
 * is declared separately, beside the bCommit overloads.
 */
package org.fenvavia.ngn.services;

public interface INgnConfigurationService extends INgnBaseService{
	boolean putString(String key, String value);
	boolean putString(String key, String value, boolean bCommit);
	String getString(String key, String defaultValue);
	
	boolean putBoolean(String key, boolean value);
	boolean putBoolean(String key, boolean value, boolean bCommit);
	/**
	 * The default here is a boxed Boolean, while the result is a primitive boolean.
	 */
	boolean getBoolean(String key, Boolean defaultValue);

	boolean putInt(String key, int value);
	boolean putInt(String key, int value, boolean bCommit);
	int getInt(String key, int defaultValue);

	boolean putLong(String key, long value);
	boolean putLong(String key, long value, boolean bCommit);
	long getLong(String key, long defaultValue);

	boolean putFloat(String key, float value);
	boolean putFloat(String key, float value, boolean bCommit);
	float getFloat(String key, float defaultValue);

	boolean commit();
	
}
