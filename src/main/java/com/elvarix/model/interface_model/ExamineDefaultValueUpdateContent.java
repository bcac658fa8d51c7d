package com.elvarix.model.interface_model;

//更新检查指标的默认值  内容的数据结构
public class ExamineDefaultValueUpdateContent {
    //检查指标和分类的缩写,服务器提供
    public String tag;
    //最大值
    public Integer highest_value;
    //最小值
    public Integer lowest_value;
    //拉取的时候用来标记上一次拉取的id
    public String uid;
}
