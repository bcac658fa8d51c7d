package com.elvarix.model.interface_model;

import com.elvarix.model.db.FoodContent;

//上传饮食记录表单
public class FoodReport {
    //报告类型：饮食记录为固定值199
    public int type = 199;
    //版本号
    public String version = null;
    //用户本地pid
    public String pid = null;
    //用户成功登录返回的token
    public String token = null;
    //饮食记录的内容
    public FoodContent content = new FoodContent();
}
