/*
 * Callback interface with five methods; three pass a doctorTag, two of those also a boolean flag.
 */
package com.elvarix.utils;

public interface OnDoctorQAChanged {
	void OnReceivedUnreadChat();
	void OnReceivedRecordList();
	void OnReceivedChatListOfRecord(String doctorTag);
	void OnReadChat(String doctorTag, boolean isTotallyRead);
	void OnSendChat(String doctorTag, boolean success);
}
