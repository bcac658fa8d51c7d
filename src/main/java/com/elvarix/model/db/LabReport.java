/*
 * Maps a lab report covering one or more check groups, with its LabReportItem rows and optional
 * pictures. Several values are held twice, as a stored column and a working form: groupStr is the
 * JSON of groups, done_date the text of done_dateLong, and localPicFiles a JSON list of local
 * paths paired by index with the remote images in picFileUrls. getLabReportImageFiles resolves
 * pictures to local files, downloading missing ones, and loadPicture reads those files into base64
 * images.
 */
package com.elvarix.model.db;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.koushikdutta.ion.Ion;
import com.tencent.weibo.sdk.android.component.sso.tools.Base64;
import com.elvarix.model.HomeEvent;
import com.elvarix.model.interface_model.PicReportImage;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.FileUtil;
import com.elvarix.utils.TimeUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

@DatabaseTable(tableName = "LabReport_table")
public class LabReport extends HomeEvent implements Serializable {
    public static final String uid_tag = "uid";
    public static final String duid_tag = "duid";
    public static final String done_dateLong_tag = "done_dateLong";


    public static final String isDone_tag = "isDone";

    /**
     * Not a column; getGroups fills it from groupStr on first use, and setGroups writes it back to
     * groupStr.
     */
    private List<String> groups;


    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @DatabaseField(canBeNull=false)
    public String uid = null;

    @DatabaseField(id = true)
    public String duid;

    @DatabaseField(canBeNull=false)
    private Long done_dateLong= null;

    /**
     * Both setters update the text and millis forms together so the two columns agree.
     */
    public void setCheckDateLong(long checkDateLong_){
        done_dateLong=checkDateLong_;
        done_date=TimeUtil.getYYYYMMDDHHmmss(done_dateLong);
    }

    public void setCheckDateStr(String checkDate){
        this.done_date=checkDate;
        done_dateLong=TimeUtil.getLongFromYYYYMMDDHHmmss(done_date);
    }

    /**
     * Derives the millis from done_date on first use; if that fails it falls back to the current
     * time and keeps that value.
     */
    public long getCheckDateLong() {
        try {
           if(done_dateLong==null){
               done_dateLong=TimeUtil.getLongFromYYYYMMDDHHmmss(done_date);
           }
        } catch (Exception e){
            done_dateLong=System.currentTimeMillis();
        }
        return done_dateLong;
    }
    /**
     * Unlike getCheckDateLong, recomputes even when a value is already set and has no fallback.
     */
    public void loadCheckDate2CheckDateLong(){
        done_dateLong=TimeUtil.getLongFromYYYYMMDDHHmmss(done_date);
    }


    @DatabaseField(canBeNull = false)
    public String done_date = null;

    @DatabaseField
    public boolean isDone = false;

    @ForeignCollectionField(eager = true, foreignFieldName = "labReport", maxEagerLevel=3)
    public Collection<LabReportItem> items;

    @DatabaseField
    public String groupStr;

    //如果从数据库读出来一张图片，那么这个时候，我们需要把这个图片保存在本地，然后更新DB数据
    @DatabaseField
    public String picFileUrls;

    //如果是本地图片保存本地地址
    @DatabaseField
    public String localPicFiles;

    // loadPicture生成的图片列表
    public List<PicReportImage> images;

    /**
     * Serializes the list to groupStr at once, so the stored column follows the new list.
     */
    public void setGroups(List<String> groups){
        this.groups=groups;
        loadGroups2GroupStr();
    }

    /**
     * 返回一个存储pic文件的列表。
     */
    public List<File> getLabReportImageFiles(Context context) {
        //查找图片文件
        List<File> fileList = new LinkedList<File>();

        List<PicReportImage> picReportImages = new Gson().fromJson(picFileUrls,new TypeToken<List<PicReportImage>>(){}.getType());
        // Nothing local and no remote images: return an empty list.
        if(TextUtils.isEmpty(localPicFiles)&&(picReportImages==null||picReportImages.size()==0)){
            return fileList;
        }

        try {
            //如果localPicFiles的内容是一串URI，通过json解析
            if(!TextUtils.isEmpty(localPicFiles)){
                boolean shouldSave=false;
                List<String> uri_strs= new Gson().fromJson(localPicFiles,new TypeToken<List<String>>(){}.getType());
                File file;
                if(uri_strs!=null&&uri_strs.size()>0){
                for(int i=0;i<uri_strs.size();i++){
                    file=new File(uri_strs.get(i));
                    //如果文件不存在，那么我们新建一个属于此文件的File,然后将其写入文件
                    if(!file.exists()&&!TextUtils.isEmpty(picFileUrls)){
                        List<PicReportImage> picReportImageList=new Gson().fromJson(picFileUrls,new TypeToken<List<PicReportImage>>(){}.getType());
                        file=FileUtil.generatePicFile();
                        Ion.with(context)
                                .load(picReportImageList.get(i).image)
                                .write(file);
                        // Replacing in place keeps the pairing by index for later calls.
                        uri_strs.remove(i);
                        uri_strs.add(i,file.toString());
                        shouldSave=true;
                    }
                    // A missing file with no remote list is still returned; loadPicture skips it
                    // by its exists check.
                    if(file!=null)
                        fileList.add(file);
                }
                // The report is saved only when a path changed.
                if (shouldSave){
                    localPicFiles=new Gson().toJson(uri_strs);
                    //最后我们要把uri_strs保存一下
                    AlarmUtil.saveOrUpdateLabReport(this);
                }
            }

            } else {
                // Reached only with localPicFiles empty, so the early return guarantees
                // picReportImages is non-null and non-empty.
                List<String> uri_strs = new LinkedList<String>();
                //没有本地图片时，从picFileUrls下载图片并保存到本地文件
                File imageFile;
                for(int i=0;i<picReportImages.size();i++){
                    imageFile=FileUtil.generatePicFile();
                    Ion.with(context)
                            .load(picReportImages.get(i).image)
                            .write(imageFile);
                    fileList.add(imageFile);
                    uri_strs.add(imageFile.toString());
                }

                // Only the field is updated here; unlike the other branch, saveOrUpdateLabReport
                // is not called.
                localPicFiles=new Gson().toJson(uri_strs);

            }
        }catch (Exception e){
        }

        // Any exception above is swallowed, so the list holds whatever files were collected before
        // it.
        return fileList;
    }

    /**
     * 获取图片的base64字符串。
     */
    public List<PicReportImage> loadPicture(Context context) {
        // Replaced on every call, so images reflects only the latest load.
        images = new LinkedList<PicReportImage>();

        List<File> fileList = getLabReportImageFiles(context);

        for (File imgFile : fileList) {

            PicReportImage image = new PicReportImage();
            image.type = "jpg";
            byte[] bitmapArray;
            // Files that do not exist add no image.
            if (imgFile.exists()) {

                BufferedInputStream in = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(imgFile));
                    ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
                    byte[] temp = new byte[1024];
                    int size = 0;
                    // Copies the file in 1024-byte chunks until read returns -1 at end of file.
                    while ((size = in.read(temp)) != -1) {
                        out.write(temp, 0, size);
                    }
                    in.close();
                    bitmapArray = out.toByteArray();


                    //将图片内容编码为base64字符串
                    image.image = Base64.encode(bitmapArray);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    FileUtil.closeQuietly(in);
                }
                // A read failure leaves image.image null, so that picture is left out.
                if(image.image!=null)
                    images.add(image);

            }
        }
        return images;
    }

    public List<String> getGroups(){
        if (this.groups!=null){
            return groups;
        }
        loadGroupStr2Groups();
        return groups;
    }
    public void loadGroupStr2Groups(){
        try {
            // An empty groupStr becomes {}, a JSON object, which Gson cannot read as a list; the
            // catch then sets groups to an empty list while groupStr stays {}.
            if(TextUtils.isEmpty(groupStr))
                groupStr="{}";
            groups=new Gson().fromJson(groupStr,new TypeToken<List<String>>(){}.getType());
        } catch (Exception e){
            groups=new LinkedList<String>();
        }
    }

    public void loadGroups2GroupStr(){
        groupStr=new Gson().toJson(groups);
    }

    //事先判断一下，提交的数据有没有问题
    public boolean isValid() {
        Log.d("labReport", new Gson().toJson(this));
        // Reads the groups field directly, not getGroups, so groups must have been set or loaded
        // first; no groups means invalid.
        if(groups!=null&& groups.size()>0){
            //如果有照片文件，那么就不检测下面item的是否有数了
            if(!TextUtils.isEmpty(localPicFiles)){
                List<String> uriStrs= new Gson().fromJson(localPicFiles,new TypeToken<List<String>>(){}.getType());
                // Any stored local picture path makes the report valid without checking item
                // values.
                if (uriStrs.size()>0){
                   return true;
                }
            }
            // Otherwise there must be at least one item, and each item needs a non-empty value.
            if (items.size()==0){
                return false;
            }
            for (LabReportItem item:items) {
                if (TextUtils.isEmpty(item.value)){
                    return false;
                }
            }
            return true;
        }
        return false;

    }

    public String getTitle(){
        return getGroupsDisplayString();
    }
    @Override
    public Long getTime(){
        return getCheckDateLong();
    }
    @Override
    public boolean hasDone(){
        return isDone;
    }

    public String getGroupsDisplayString(){
        StringBuilder sb=new StringBuilder();
        for(String groupStr:getGroups()){
            // Each entry is a group id resolved through the group cache.
            sb.append(LabCheckGroup.getLabCheckGroupFromDuid(groupStr).group_name).append(";");
        }
        String ss=sb.toString();
        // Drops the trailing separator: ids g1 and g2 named A and B give A;B; and then A;B.
        if(ss.length()>1)
            ss=ss.substring(0,ss.length()-1);
        return ss;
    }

}
