package com.elvarix.model.interface_model;

import com.elvarix.config.Config;
import com.elvarix.model.db.EventZion;

//用来上传轨迹数据的类,当前传递的数据是数组类型
public class EventUp {
    //当前客户端的版本号, 例如"2.1"
    public String version;

    //设备的名字Android  | IOS
    public String device = "android";
    //用户的UID
    public String user_duid = Config.getUid();
    //当前帐号的token值
    public String token;


    //上传的数据的内容
    public EventZion[] dataUpload;
}
