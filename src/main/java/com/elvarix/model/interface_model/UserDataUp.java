/*
 * Upload envelope for profile updates. It holds the operation type, version, ids, token and a
 * BaseModel content. The no-argument constructor leaves every field unset.
 */
package com.elvarix.model.interface_model;

//上传用户数据个人信息  修改个人资料
public class UserDataUp {

    //操作类型
    public int type;
    //当前客户端的版本号, 例如"2.1"
    public String version;
    //与下载的值请求对应的duid
    public String duid;
    //与下载的值请求对应的pid
    public String pid;
    //当前帐号的token值
    public String token;
    //当前需要上传的具体数据,现在主要就是个人信息更新
    public BaseModel content;

    public UserDataUp(){}

    //pid与duid取相同的值
    public UserDataUp(int type, String version,String duid, String token, BaseModel content){
        this.type = type;
        this.version = version;
        this.duid = duid;
        // Whichever of pid or duid the server reads, it gets the same id.
        this.pid = duid;
        this.token = token;
        this.content = content;
    }
}
