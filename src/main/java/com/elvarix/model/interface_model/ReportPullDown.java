package com.elvarix.model.interface_model;

//下载最新的检查报告  返回数据
public class ReportPullDown {
    //错误类型,可能存在
    public ErrorMessage tokenError;
    //返回的Token信息
    public String token;
    //当前下载的报告内容
    public ReportPullDownContent reportDownload;
}
