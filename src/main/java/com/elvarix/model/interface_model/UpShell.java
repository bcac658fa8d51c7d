/*
 * Generic upload envelope: version, pid and token plus any BaseModel content. This lets one shell
 * carry different bodies, such as the confirmation code contents.
 */
package com.elvarix.model.interface_model;

//上传Shell数据类型,content使用BaseModel统一接口
public class UpShell {


    //当前客户端的版本号, 例如"2.1"
    public String version;
    //与下载的值请求对应的pid
    public String pid;

    //当前帐号的token值
    public String token;

    //上传的内容
    public BaseModel content;

    public UpShell(){}

    /**
     * Stores the references as given, with no checks, so a null content stays null.
     */
    public UpShell(String version, String pid, String token, BaseModel content){
        this.version = version;
        this.pid = pid;
        this.token = token;
        this.content = content;
    }
}
