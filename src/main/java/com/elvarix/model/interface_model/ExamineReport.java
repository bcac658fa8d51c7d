package com.elvarix.model.interface_model;

import com.elvarix.config.Config;

//上传检查报告表单
public class ExamineReport {
    //报告类型：诊断数据 报告为固定值112
    public int type = 112;
    //版本号
    public String version = null;
    //用户本地pid
    public String pid = null;

    //用户成功登录返回的token
    public String token = null;

    //检查报告的内容
    public ExamineReportContent content = null;

    //用户id
    public String user_duid = Config.getUid();
    //设备名称
    public String device = "android";
}
