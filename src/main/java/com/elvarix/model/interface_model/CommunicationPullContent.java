package com.elvarix.model.interface_model;

//就诊码获取 上传内容
public class CommunicationPullContent {
    //医生的id
    public String doctor_id;
    //患者的id
    public String patient_id;
}
