package com.elvarix.model.interface_model;

import com.elvarix.model.db.CommunicationChat;

import java.util.List;

//之前记录在本地的未开始就诊聊天消息的所有信息,这样也可以处理读取离线消息中缺少医生id和患者id的问题
public class T_UnreadChat {
    //就诊的id,也是对应的在服务器中就诊的唯一键
    public String record_uid;
    //表示就诊的状态
    public Integer state;
    //表示就诊开始的时间
    public String start_time;
    //本条就诊消息对应的所有的未开始的聊天消息
    public List<CommunicationChat> messages;

    //医生的id
    public String doctor_id;
    //患者的id
    public String patient_id;

    //是数据库中就诊表存储时自动设定的,表示当前表本地对应的id号
    public Integer record_id;
}
