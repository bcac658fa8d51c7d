package com.elvarix.model.interface_model;

//上传检查报告，图片表结构
public class PicReportImage {
    //图片的url
    public String image = null;
    //图片的类型
    public String type = null;


}
