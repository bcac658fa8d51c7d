package com.elvarix.model.interface_model;

//上传运动记录表单
public class SportReport {
    //版本号
    public String version = null;
    //用户本地pid
    public String pid = null;
    //用户成功登录返回的token
    public String token = null;
    //运动记录的内容
    public SportContent content = null;
}
