/*
 * Holds one doctor record as package-private fields; PayForMemberActivity fills it with Gson from
 * JSON and sends its doctor field as the doctor id in server requests.
 */
package com.elvarix.act;

class Doctor {
	String duid;
	String doctor;
	String doctorname;
	String geographic_information;
	String reserve_one;
	String reserve_two;
	String reserve_three;
	String reserve_four;
	String reserve_seven;
	String idnumber;
	String numstr;
	Integer sex;
	String bank_number;
	String cellphone;
	String photo;
	String hospital;
	String office;
	String technicaltitle;
	String borg;
	String be_good_at;
	int management_quota;
	int existing_quota;
	String birthday;
	String payment_type;
	String weixin;
	String email;
	String education;
	String practice_number;
	String address;
	String telephone;
	String reserve_eight;
	String practice_photo;
	String qualification_photo;
	String summary;//介绍
	String visit_information;//出诊信息
}
