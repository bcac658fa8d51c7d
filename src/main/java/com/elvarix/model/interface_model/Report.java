package com.elvarix.model.interface_model;

//下载的报告内容（只作ReportPullDownContent.content的类型）
public class Report {
}
