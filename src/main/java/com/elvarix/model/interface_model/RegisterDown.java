/*
 * Register reply. On success, content holds the server uid and the doctor duid; otherwise error
 * holds the cause.
 */
package com.elvarix.model.interface_model;

//注册操作返回的Json格式的类
public class RegisterDown {
    //操作类型
    public int type;
    public String duid;
    //是否操作成功,true|false  (成功|失败)
    public boolean success;

    //一个附加的用户信息类,如果success为true才会有效
    public RegisterDownContent content;
    //说明错误的结构体,可能是返回的的,或者token错误
    public ErrorMessage error;
}
