package com.elvarix.model.interface_model;

import com.elvarix.model.db.EventZion;

// 用来接收下载最新轨迹的返回值类型   下载最新轨迹   返回数据
public class EventPullDown {
    //错误类型,可能存在
    public ErrorMessage tokenError;
    //返回的Token信息
    public String Token;

    //当前下载的轨迹内容
    public EventZion[] dataDownload;
}
