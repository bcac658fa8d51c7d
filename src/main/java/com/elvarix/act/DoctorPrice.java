/*
 * Holds one price plan for a doctor's service: title, description, price, service amounts with
 * their unit codes, and a member discount price. toString prints the fields one per line, and
 * getUnitString turns a unit code into its Chinese unit character.
 */
package com.elvarix.act;

class DoctorPrice {
	/**
	 * Unit codes accepted by getUnitString.
	 */
	public static final int UNIT_DAY = 0;			//天
	public static final int UNIT_WEEK = 1;			//周
	public static final int UNIT_MONTH = 2;			//月
	public static final int UNIT_YEAR = 3;			//年
	
	//喊医生，方案名称
	String duid;
	String doctor;
	String title;
	//喊医生，价格描述
	String services;
	//喊医生，价格
	float price;
	//喊医生，专业服务/年
	int service_hours;
	int service_hour_unit;
	//喊医生，随时解答/周
	int time_offer;
	int time_offer_unit;
	
	//会员优惠价格
	float favorable_price;
	
	@Override
	public String toString() {
		// favorable_price is not included in this dump.
		StringBuffer sb = new StringBuffer();
		sb.append("duid=").append(duid).append("\n");
		sb.append("doctor=").append(doctor).append("\n");
		sb.append("title=").append(title).append("\n");
		sb.append("services=").append(services).append("\n");
		sb.append("price=").append(price).append("\n");
		sb.append("service_hours=").append(service_hours).append("\n");
		sb.append("service_hour_unit=").append(service_hour_unit).append("\n");
		sb.append("time_offer=").append(time_offer).append("\n");
		sb.append("time_offer_unit=").append(time_offer_unit).append("\n");
		return sb.toString();
	}
	
	public static String getUnitString(int u){
		// Codes outside 0 to 3 fall through the switch and return the empty string. For example, 2
		// gives "月" and 5 gives "".
		String s="";
		switch(u){
		case UNIT_DAY:
			s="天";
			break;
		case UNIT_WEEK:
			s="周";
			break;
		case UNIT_MONTH:
			s="月";
			break;
		case UNIT_YEAR:
			s="年";
			break;
		}
		return s;
	}
}
