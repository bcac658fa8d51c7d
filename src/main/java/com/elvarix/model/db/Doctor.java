/*
 * Plain doctor profile with no ORMLite annotations, so it maps to no table here. The fields are
 * public and filled directly. The two quota fields are primitives and default to 0.
 */
package com.elvarix.model.db;

public class Doctor {
    public String duid;
    public String doctor;
    public String doctorname;
    public Integer sex;
    public String numstr; //后台字段，多数医生应该为空
    public String cellphone;
    public String email;
    public String weixin;
    public String idnumber;
    public String telephone;
    public String geographic_information;
    public String practice_number;
    public String bank_number;
    public String hospital;
    public String office; //医科
    public String technicaltitle;
    public String payment_type; // 支付方式
    public String photo;
    public String practice_photo;
    public String qualification_photo;
    public String be_good_at;
    public String visit_information;
    public String summary;
    /*后台返回空数组*/
    public String birthday;
    public String education;
    public String address;
    public String borg;
    public String reserve_one;
    public String reserve_two;
    public String reserve_three;
    public String reserve_four;
    public String reserve_seven;
    public String reserve_eight;
    public int existing_quota;
    public int management_quota;


}
