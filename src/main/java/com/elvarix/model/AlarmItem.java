package com.elvarix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite table of scheduled reminders. uniqueId is the primary key, so each alarm needs a
 * distinct one. action and uid are required columns.
 */
@DatabaseTable(tableName = "AlarmItem_table")
public class AlarmItem {
	/**
	 * 用来标记提醒信息是哪个类型的{@link ExchangeAction ExchangeActionType}
	 * */
	@DatabaseField(canBeNull = false)
	public String action;
	/**
	 * 提醒信息的发生时间
	 * */
	@DatabaseField
	public Long time;
	/**
	 * 提醒信息的周期
	 * <p><b>大于正数</b> = 每天一次，以毫秒为单位，即，{@code interval}在{@code N}天重复{@code 1}次，{@code time}应赋值与  { @code  第一次发生的系统时间}（{@code System.currentTimeMillis()} + { @code interval}）<p>
	 * <b>-1</b> = 提醒信息只发生一次<br/>
	 * <b>-2</b>= 按月重复, {@code time}应赋值与  { @code  第一次发生的系统时间}（{@code System.currentTimeMillis()} + { @code 一个月的毫秒数}）<br/>
	 * <b>-3</b>= 按年重复, {@code time}应赋值与  {  @code  第一次发生的系统时间}（{@code System.currentTimeMillis()} + { @code 一年的毫秒数}）<br/>
	 * <b>-4</b>用于请求随机日程，请求是不需要传入时间参数，请求成功后在返回结果中添加具体日程发生时间<p/>
	 * @see #INTERVAL_RANDOM_ONCE
	 * */
	@DatabaseField
	public long interval;
	/**
	 * Codes stored in the long interval field. They are negative so they cannot clash with a
	 * positive repeat period in milliseconds.
	 */
	public static final int INTERVAL_ONCE = -1; 
	public static final int INTERVAL_MONTHLY = -2; 
	public static final int INTERVAL_YEARLY = -3;
	/**用于请求随机日程，请求是不需要传入时间参数，请求成功后在返回结果中添加具体日程发生时间*/ 
	public static final int INTERVAL_RANDOM_ONCE = -4; 
	
	/**用于区分提醒信息*/
	@DatabaseField(id = true)
	public Integer uniqueId;
	/**提醒信息所属的用户*/
	@DatabaseField(canBeNull = false)
	public String uid;
	/**标题*/
	@DatabaseField
	public String title;
	/**内容*/
	@DatabaseField
	public String contentText;
	/**计划的唯一ID，目前仅用于区分是否是方案类型的提醒，如果是方案提醒，则该字段为方案的唯一ID*/
	@DatabaseField
	public String planId;
	
//================================================闹钟相关广播================================================
	/**闹钟用来请求最新推送信息的广播*/
	public final static String PERIODICAL_PUSHING = "com.elvarix.PeriodicalPushing";
	/**闹钟用来触发网络请求最新的方案信息的广播*/
	public final static String PERIODICAL_PULLING = "com.elvarix.PeriodicalPulling";
	/**查询体检结果的{@code BroadCast}的响应器*/
	public final static String EVENT_TESTING = "com.elvarix.ZionAlarm";
    /**请求随机日程的{@code BroadCast}的相应器*/
    public final static String UPDATE_RANDOM_PLAN = "com.elvarix.UpdateRandomPlan";
//================================================闹钟相关广播================================================
	
//================================================数据传递Tag================================================
    public static final String uniqueId_tag = "uniqueId";
    /**
     * Keys for passing alarm fields along. ContentTitle_tag holds "contentText", which is the
     * content field's key, not the title's.
     */
    public static final String planId_tag = "planId";
    public static final String interval_tag = "interval";
    public static final String ContentTitle_tag = "contentText";
    public static final String Title_tag = "title";
//================================================数据传递Tag================================================
    
    public AlarmItem getCopy(){
    	// Copies each persisted field by hand, so a new field must also be added here. All fields
    	// are primitives or immutable types, so sharing references leaves copy and original
    	// independent.
    	AlarmItem alarm = new AlarmItem();
    	alarm.uniqueId = uniqueId;
    	alarm.uid = uid;
    	alarm.planId = planId;
    	alarm.action = action;
    	alarm.time = time;
    	alarm.interval = interval;
    	alarm.title = title;
    	alarm.contentText = contentText;
    	return alarm;
    }

}
