/*
 * Produces lowercase UUID strings, either random or derived from a seed, and checks whether a
 * string parses as a UUID.
 */
package com.elvarix.utils;

import java.util.UUID;

public class DuidUtil {

	public static UUID getUuid() {
		return UUID.randomUUID();
	}

	public static String getDuid() {
		String duid = getPid();
		return duid;
	}
	
	public static String getPid(){
		UUID id = UUID.randomUUID();
		return id.toString().toLowerCase();
	}
	
	public static String getUUIDFromSeed(String seed) {
		// Name-based UUID: the same seed yields the same string, with its bytes taken in the
		// platform default charset.
		byte[] bytes = seed.getBytes();
		UUID id = UUID.nameUUIDFromBytes(bytes);
		return id.toString().toLowerCase();
	}
	
	//能被解析为UUID即视为合法
	public static boolean isFormalDUID(String duid) {
		boolean test = false;
		try {
			UUID.fromString(duid);
			test = true;
		} catch (Exception e) {
		}
		return test;
	}
}
