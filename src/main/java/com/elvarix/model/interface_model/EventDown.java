package com.elvarix.model.interface_model;

//用来接受上传数据的返回值类型   上传数据结果
public class EventDown {
    //错误类型,可能存在
    public ErrorMessage tokenError;
    //返回的Token信息
    public String token;
    //上传数据的结果
    public EventDownContent[] dataUploadResult;
    //上传数据成功的数量
    public int successDataCount;
    //上传数据失败的数量
    public int failedDataCount;
}
