package com.elvarix.model.interface_model;

import com.elvarix.config.Config;

//拉取医生报告列表   下载新的报告列表
    public class ReportListPullUp {
    //用户本地UID
    public String user_duid = Config.getUid();
    //设备名称
    public String device = "android";
    //版本号，例如“2.1”
    public String version;

    //当前帐号的token值
    public String token;

    //注明从什么时候开始拉取报告，格式：2015-04-09 23:43:54  （yyyy-MM-dd HH:mm:ss）
    public  String sinceDate;
    //注明拉到什么时候的报告，格式：2015-04-09 23:43:54  （yyyy-MM-dd HH:mm:ss）
    public  String toDate;

    //下载报告列表的请求标示
    public boolean reportListDownLoadRequest;
}
