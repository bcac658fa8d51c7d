package com.elvarix.model.interface_model;

//客户请求下载报告表单   下载最新的检查报告   传递的内容
public class ReportPullContent {
    //下载报告的ID
    public String reportId;
    /**
     * This duid pairs the request with the duid in ReportPullDownContent.
     */
    public String duid;
}
