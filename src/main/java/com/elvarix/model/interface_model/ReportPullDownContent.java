package com.elvarix.model.interface_model;

//下载最新的检查报告  返回数据的内容
public class ReportPullDownContent {
    //报告内容类型：例如检查指标 图文等
    public int type;
    //当前下载的报告内容
    public Report content;
    //与下载的值请求对应的duid
    public String duid;

    //与下载报告对应的id
    public String reportId;
}
