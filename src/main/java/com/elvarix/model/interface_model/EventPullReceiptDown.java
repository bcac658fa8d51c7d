package com.elvarix.model.interface_model;

//下载轨迹结果通知的返回值类型
public class EventPullReceiptDown {
    //错误类型
    public ErrorMessage tokenError;
    //返回的Token信息,可能会出现Token另存的情况
    public String token;
    //数据是否下载完全,是true|false  (完全|不完全)
    public boolean dataDownloadResultDone;
}
