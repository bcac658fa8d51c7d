/*
 * Holds the username, password and optional push token sent when logging in, all set once by the
 * constructor.
 */
package com.elvarix.model.interface_model;

//登录的内容
public class LoginUpContent implements BaseModel {
    public String username;
    public String password;
    //推送注册id，可为空
    public String deviceToken;

    public LoginUpContent(String username, String password, String deviceToken) {
        this.username = username;
        this.password = password;
        this.deviceToken = deviceToken;
    }
}
