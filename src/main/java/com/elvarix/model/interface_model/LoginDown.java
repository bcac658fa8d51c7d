/*
 * Login reply. When success is true it carries the token and the user content; otherwise error
 * explains the failure.
 */
package com.elvarix.model.interface_model;

//登录的下载返回的数据类型
public class LoginDown {
    //操作类型
    public int type;
    public String duid;
    //是否登录操作成功,true|false  (成功|失败)
    public boolean success;
    //服务器分配给用户的标志,登录操作成功才会返回,否则无此字段
    public String token;

    //一个附加的用户信息类,如果success为true才会有效
    public LoginDownContent content;
    //说明错误的结构体,可能是返回的的,或者token错误
    public ErrorMessage error;
}
