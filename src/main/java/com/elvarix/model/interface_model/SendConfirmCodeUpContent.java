/*
 * Sends a phone number and a confirmation code under two pairs of field names. The two-argument
 * constructor writes each value into both names of its pair.
 */
package com.elvarix.model.interface_model;

//把验证码发送到服务器的内容
public class SendConfirmCodeUpContent implements BaseModel{
    public String cellPhoneNumber;
    public String authCode;

    public String phone;
    public String code;

    public SendConfirmCodeUpContent(){}
    public SendConfirmCodeUpContent(String cellPhoneNumber, String authCode){
        this.cellPhoneNumber = cellPhoneNumber;
        this.phone = cellPhoneNumber;
        this.authCode = authCode;
        this.code = authCode;
    }
}
