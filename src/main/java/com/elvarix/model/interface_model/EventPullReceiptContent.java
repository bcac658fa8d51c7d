package com.elvarix.model.interface_model;

//下载最新轨迹的结果通知，对应的下载数据结构
public class EventPullReceiptContent {
    //本条数据的duid,用来确认本条数据被接收
    public String duid;
    //本条数据是否被删除
    public boolean isDelete;
    //本条数据接收的状态是成功(true)还是失败(false)
    public boolean success;
    //只有失败的情况下才会传回失败的原因
    public ErrorMessage error;
}
