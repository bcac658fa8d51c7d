package com.elvarix.model.interface_model;

import com.elvarix.model.db.UserDataUpContent;

//返回用户的个人信息使用   查询个人资料返回数据
public class UserDataDown {
    //操作的类型,所有信息都有
    public int type;
    //版本号
    public String version;
    //与上传的pid对应的duid
    public String duid;
    //与上传的pid对应的pid,本地用户的id
    public String pid;
    //与服务器联系的token字段,如果下载除了上面字段,有不同则需要替换token
    public String token;
    //如果第一操作是成功的,则返回查询成功
    public boolean success;
    //信息错误码
    public ErrorMessage error;
    //用户详细的信息
    public UserDataUpContent content;
}
