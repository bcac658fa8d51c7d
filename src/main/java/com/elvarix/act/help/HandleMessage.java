/*
 * Distinct int codes 1 through 10, named as message "what" values. Each marks an event such as
 * changed doctor, plan, user or event data, received records, chats or reports, or reading or
 * sending a chat.
 */
package com.elvarix.act.help;

public class HandleMessage {
	/*/ 医生信息有改变 */
	public final static int WHAT_OnDoctorInfoChanged = 1;

	/*/ 计划状态有改变 */
	public final static int WHAT_OnPlansChanged = 2;

	/*/ 用户信息有改变 */
	public final static int WHAT_OnUserInfoChanged = 3;

	/*/ 事件有修改 */
	public final static int WHAT_OnEventsChanged = 4;

	/*/ 接收到新的记录 */
	public final static int WHAT_OnReceivedRecordList = 5;

	/*/ 接收到未读聊天信息 */
	public final static int WHAT_OnReceivedUnreadChat = 6;

	/*/ 收到服务端获取的已读信息 */
	public final static int WHAT_OnReceivedChatListOfRecord = 7;

	/*/ 当读了一条聊天信息时 */
	public final static int WHAT_OnReadChat = 8;

	/*/ 当发送聊天信息前 */
	public final static int WHAT_OnSendChat = 9;

	/*/ 当收到报告时 */
	public final static int WHAT_OnReportReceived = 10;
}
