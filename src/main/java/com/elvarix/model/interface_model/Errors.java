/*
 * Pairs a general error with a separate token error for one reply.
 */
package com.elvarix.model.interface_model;

//   存放平台的错误类型
public class Errors {
    public ErrorMessage error;
    public ErrorMessage tokenError;
}
