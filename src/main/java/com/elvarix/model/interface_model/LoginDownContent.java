package com.elvarix.model.interface_model;

//获得的用户信息的类接受详细信息
public class LoginDownContent {
    //uid为用户在服务器的唯一标识符
    public String uid;
    //姓名,使用时注意为空的情况
    public String name;
    //头像,对应的是照片的url
    public String photo;
    //性别
    public int sex;
    //用户的邮箱
    public String email;
    //用户的生日
    public String birthday;
    //当前的用户的地址
    public String location;
}
