/*
 * Request body for pulling trail events inside a sinceDate to toDate window. The full constructor
 * always sets device to "android" and fills user_duid from Config.getUid(). The no-argument
 * constructor leaves every field at its default.
 */
package com.elvarix.model.interface_model;

import com.elvarix.config.Config;

//轨迹拉取的轨迹的基本逻辑结构体,含有时间字段
//用来拉取最新的轨迹
public class EventPullUp {
    //当前客户端的版本号, 例如"2.1"
    public String version;
    //当前帐号的token值
    public String token;
    //设备的名字Android  | IOS
    public String device;
    //用户的UID
    public String user_duid;


    //注明从什么时候开始拉取轨迹，格式：2015-04-09 23:43:54  （yyyy-MM-dd HH:mm:ss）
    public String sinceDate;
    //注明拉到什么时候的轨迹，格式：2015-04-09 23:43:54  （yyyy-MM-dd HH:mm:ss）
    public String toDate;

    //下面是轨迹的拉取或者上传的标示，是固定的key，区分上传和下载的请求。
    public boolean dataDownloadRequest;

    public EventPullUp(){}

    public EventPullUp(String version, String token, String sinceDate, String toDate, boolean dataDownloadRequest){
        device = "android";
        this.version = version;
        this.token = token;
        // The uid is read once, at construction, so a later change in Config does not reach an
        // object that already exists.
        user_duid = Config.getUid();
        this.sinceDate = sinceDate;
        this.toDate = toDate;
        this.dataDownloadRequest = dataDownloadRequest;
    }
}
