package com.elvarix.model.interface_model;

import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;

import java.util.List;

//关于一个计划的包,主要用于服务器向本地下载数据
public class Plan_Whole_Package {
    //整体计划的信息
    public Plan_Whole send_info;
    //模板的信息
    public Plan_Template plan_info;
    //轨迹的信息,这个数据可能为空
    public List<Plan_Detail> detail;
}
