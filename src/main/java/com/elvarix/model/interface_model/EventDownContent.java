package com.elvarix.model.interface_model;

//用来接受上传数据的返回值类型 上传数据结果 对应的数据结构
public class EventDownContent {
    //duid 当前本条数据在*本地上传时*的duid
    public String duid;
    //是否删除本条数据,true |false (删除 | 未删除)
    public boolean isDelete;
    //本条数据是否上传成功(success为true,并且isDelete为true时可以删除本地数据),true|false (成功|失败）
    public boolean success;

    /**
     * Reason for this one record's failure, separate from the response's tokenError.
     */
    public ErrorMessage error;
}
