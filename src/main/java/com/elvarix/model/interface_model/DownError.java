/*
 * Shape of a failed reply: the success flag plus an ErrorMessage that gives the cause.
 */
package com.elvarix.model.interface_model;

//全部平台错误时,直接使用的错误类型
public class DownError {
    public int type;
    public String version;
    public String duid;

    public String token;
    public boolean success;
    public ErrorMessage error;
}
