package com.elvarix.model.interface_model;

//轨迹类型的枚举类型声明  与服务器交互的数据类型保持同步
public class EventType {
    //常态
    public static final int NORMAL = 10;
    //资讯
    public static final int NEWS = 11;

    //正常监测
    public  static final int NORMAL_MONITOR = 20;
    //监测血糖
    public static final int BLOOD_GLUCOSE = 21;
    //血压
    public static final int BLOOD_PRESURE = 22;
    //糖化血
    public static final int GLYCOSYLATED = 23;
    //身高
    public static final int HEIGHT = 24;
    //体重
    public static final int WEIGHT = 25;
    //自测
    public static final int SELF_TEST = 28;


    //提醒
    public static final int ALARM = 51;

    //运动
    public static final int SPORT = 40;
    //计步器
    public static final int PEDOMETER = 41;

    //药物
    public static final int MEDICATION = 31;
    //胰岛素
    public static final int INSULIN = 32;


}
