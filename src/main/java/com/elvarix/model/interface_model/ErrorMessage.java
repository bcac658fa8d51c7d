/*
 * Error payload made of a numeric code and a text. getUnknownError builds a new instance with code
 * -1 for failures that have no known cause. The constants hold the token and link error codes.
 */
package com.elvarix.model.interface_model;

//说明错误的结构体,可能是返回的的,或者token错误
public class ErrorMessage implements BaseModel {
    static public final int TokenErrorCode = 10;
    static public final String TokenErrorDescrip = "您的帐户在其他地方登录，请确保帐户安全，并重新登录";
    static public final int LinkErrorCode = 404;

    public int code;
    public String description;

    //返回一个未知原因的错误
    public static ErrorMessage getUnknownError(){
        ErrorMessage e = new ErrorMessage();
        e.code = -1;
        e.description = "未知原因的错误";
        return e;
    }
}
