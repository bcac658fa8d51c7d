package com.elvarix.model.interface_model;

//下载新的报告列表数据类型，对应的是下载数据的结构
public class ReportListContent {
    //duid，标识上传的时候传递的数据报告的id
    public String duid;
    //下载报告的id列表
    public String[] reportIdList;
}
