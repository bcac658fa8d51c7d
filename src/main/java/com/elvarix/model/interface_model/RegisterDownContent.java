package com.elvarix.model.interface_model;

//注册操作返回的Json格式中内容的类
public class RegisterDownContent {
    //用户在服务器中uid
    public String uid;
    //接受注册操作返回的医生的UID
    public String doctor_duid;
}
