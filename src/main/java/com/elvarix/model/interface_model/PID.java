package com.elvarix.model.interface_model;

//上传图片得到图片的url地址
public class PID {
    //某一张图片的本地的id地址,是本地的pid
    public String pid;
    //当成功上传以后,图片的本地的id地址,是本地的pid
    public String duid;
}
