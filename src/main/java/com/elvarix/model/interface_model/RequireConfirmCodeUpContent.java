/*
 * Request content holding the phone number for which a confirmation code is requested.
 */
package com.elvarix.model.interface_model;

//申请验证码的内容
public class RequireConfirmCodeUpContent implements BaseModel {
    public String phone;
    public RequireConfirmCodeUpContent(String phone){
        this.phone = phone;
    }
}
