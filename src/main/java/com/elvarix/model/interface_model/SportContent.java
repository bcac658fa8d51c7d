package com.elvarix.model.interface_model;

//运动记录的内容
public class SportContent {
    //运动记录id，即运动事件的duid
    public String uid;
    //用户id
    public String patient_uid;
    //运动时长（分钟）
    public Integer long_time;
    //运动强度：0 轻度，1 中度，2 重度
    public Integer sport_intensity;
    //开始时间 "yyyy-MM-dd HH:mm:ss"
    public String start_time;
}
