/*
 * Holds the registration fields. The two-argument constructor leaves cellPhoneNumber null, and the
 * three-argument one chains to it before setting the number.
 */
package com.elvarix.model.interface_model;

//注册的内容
public class RegisterUpContent implements BaseModel {
    public String username;
    public String password;
    public String cellPhoneNumber;

    public RegisterUpContent(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public RegisterUpContent(String username, String password, String cellPhoneNumber) {
        this(username, password);
        this.cellPhoneNumber = cellPhoneNumber;
    }
}
