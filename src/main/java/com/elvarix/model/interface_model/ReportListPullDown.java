package com.elvarix.model.interface_model;

//下载新的报告列表  返回数据
public class ReportListPullDown {
    //错误类型,可能存在
    public ErrorMessage tokenError;
    //返回的Token信息
    public String token;
    //当前下载的报告列表
    public ReportListContent reportListDownload;

}
