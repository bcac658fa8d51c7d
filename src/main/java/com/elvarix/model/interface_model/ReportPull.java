package com.elvarix.model.interface_model;

import com.elvarix.config.Config;

//下载医生最新报告,例如检查报告等等
//客户请求下载报告表单   下载最新的检查报告
public class ReportPull {
    //用户本地UID
    public String user_duid = Config.getUid();
    //设备名称
    public String device = "android";
    //版本号，例如“2.1”
    public String version;

    //当前帐号的token值
    public String token;

    //请求下载的报告
    public ReportPullContent reportDownloadRequest;
}
