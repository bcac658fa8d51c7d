package com.elvarix.model.interface_model;

//下载轨迹结果通知的上传内容
public class EventPullReceiptUp {
    //当前帐号的token值
    public String token;
    //下载轨迹的结果
    public EventPullReceiptContent[] dataDownloadResult;
    //成功下载轨迹的条数
    public int successDataCount;
    //无法下载轨迹的条数
    public int failedDataCount;
}
