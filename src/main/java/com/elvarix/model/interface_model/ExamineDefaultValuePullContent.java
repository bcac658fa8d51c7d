/*
 * Request content that asks for the default indicator ranges of the given tags and uid.
 */
package com.elvarix.model.interface_model;

//拉取检查指标的默认值  内容
public class ExamineDefaultValuePullContent implements BaseModel {
    public String uid;
    public String[] tags;
}
