/*
 * Persists one eaten meal through ORMLite: owner, meal type, eat time, remark, a delete flag, five
 * nutrient totals and the food items attached through a foreign collection. setFood is the only
 * setter for the private item collection, and it recomputes the nutrient totals from each item's
 * Food. Pictures are kept as two parallel JSON arrays, local paths in thumbPicFiles and remote
 * entries in picFileUrls, matched by index. getMealImageFiles and getMealImages re-fetch missing
 * local files, rewrite the path list and save the meal again. getTypeFromLong classifies a
 * timestamp against the configured meal times.
 */
package com.elvarix.model.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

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
import com.elvarix.utils.ImgUtil;
import com.elvarix.utils.TimeUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

@DatabaseTable(tableName = "Meal_Table")
public class Meal extends HomeEvent {
    //餐的类型
    public static final int TYPE_BREAKFAST = 0;
    public static final int TYPE_LUNCH = 1;
    public static final int TYPE_SUPPER = 2;
    public static final int TYPE_SNACK = 3;
    /**
     * getTypeFromLong never returns this code, so it is only stored when type is assigned
     * directly.
     */
    public static final int TYPE_FRUIT = 4;


    /**
     * These strings equal the field names, which ORMLite uses as column names in queries.
     */
    public static final String uid_tag = "uid";
    public static final String isDeleted_tag = "isDeleted";
    public static final String eat_time_long_tag = "eat_time_long";

    //将duid作为主键
    @DatabaseField(id = true)
    public String duid;
    @DatabaseField(canBeNull = true)
    public String uid;
    @DatabaseField(canBeNull = true)
    public int type;
    /**
     * 字符串形式的时间，与eat_time_long同步设置。
     * 建议使用getEat_time_inYYYYMMDDHHmm方法获取本地时间。
     */
    @DatabaseField(canBeNull = true)
    public String eat_time;
    /**
     * getTime and getEat_time_inYYYYMMDDHHmm read this value, not the eat_time string.
     */
    @DatabaseField(canBeNull = true)
    public long eat_time_long;

    /**
     * 这是在从数据库中取出后只保存在缓存中的字段，用于处理和显示图片信息。
     */
    public List<PicReportImage> images;

    @DatabaseField
    public String thumbPicFiles;//所有图片的本地路径，用GSON保存为json
    /**
     * Parsed as a list of PicReportImage whose image field is the download source; entry i must
     * describe the same picture as entry i of thumbPicFiles.
     */
    @DatabaseField
    public String picFileUrls;//所有图片的云端信息，用GSON保存为json
    //餐对应的item的集合
    @ForeignCollectionField(eager = true, maxEagerLevel = 3, foreignFieldName = "meal")
    private Collection<MealItem> food;
    @DatabaseField
    public String remark;
    /**
     * Kept as a column rather than removing the row; isDeleted_tag names it for queries.
     */
    @DatabaseField
    public boolean isDeleted = false;

    /**
     * Each total is a separate ValueUnit row loaded with the meal; setFood zeroes and refills all
     * five.
     */
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public ValueUnit energy, carb, fiber, protein, fat;

    public Meal() {
    }

    /**
     * The two setters keep eat_time and eat_time_long in step by deriving each from the other
     * through TimeUtil; writing either public field directly breaks that pairing.
     */
    public void setEat_time_long(long eat_time) {
        this.eat_time_long = eat_time;
        this.eat_time = TimeUtil.getYYYYMMDDHHmmss(eat_time);
    }

    public void setEat_time(String eat_time) {
        this.eat_time = eat_time;
        this.eat_time_long = TimeUtil.getLongFromYYYYMMDDHHmmss(eat_time);
    }

    /**
     * Copies the eagerly loaded collection into a new list, so callers can change the result
     * without touching the collection held by the meal.
     */
    public List<MealItem> getFood() {
        List<MealItem> rst = new LinkedList<MealItem>();
        rst.addAll(food);
        return rst;
    }

    /**
     * Looks up the Food for each item's food_duid, one entry per item in item order.
     */
    public List<Food> getFoodById() {
        List<Food> rst = new LinkedList<Food>();
        List<MealItem> temp = new LinkedList<MealItem>();
        temp.addAll(food);
        for (int i = 0; i < temp.size(); i++) {
            MealItem mealItem = temp.get(i);
            Food f = Food.getFoodFromDuid(mealItem.food_duid) ;
            rst.add(f);
        }
        return rst;
    }

    /**
     * The totals must be zeroed before the loop, otherwise a second call would add onto the
     * previous sums.
     */
    public void setFood(List<MealItem> food) {
        this.food = food;
        energy = getZeroVU(energy, ZionUnit.getUniversalEnergyUnit());
        carb = getZeroVU(carb, ZionUnit.getUniversalAmountUnit());
        fiber = getZeroVU(fiber, ZionUnit.getUniversalAmountUnit());
        protein = getZeroVU(protein, ZionUnit.getUniversalAmountUnit());
        fat = getZeroVU(fat, ZionUnit.getUniversalAmountUnit());

        // Energy is taken as already computed on the item, while the other nutrients scale the
        // food's per-base values by amount over base amount. Example: base 100, amount 150, food
        // carb 20 gives multiple 1.5 and adds 30 to carb; a null nutrient on the food adds
        // nothing.
        for (MealItem mealItem : food) {
            Food f = Food.getFoodFromDuid(mealItem.food_duid);
            float multiple = mealItem.food_amount.value / f.food_base_amount.value;
            energy.value += mealItem.food_energy.value;
            if (f.carb != null) carb.value += f.carb.value * multiple;
            if (f.fiber != null) fiber.value += f.fiber.value * multiple;
            if (f.protein != null) protein.value += f.protein.value * multiple;
            if (f.fat != null) fat.value += f.fat.value * multiple;
        }

    }

    /**
     * Reuses an existing ValueUnit, keeping its unit, so the meal keeps the same object; a new one
     * with the given unit is made only when none exists.
     */
    private ValueUnit getZeroVU(ValueUnit vu, int unit) {
        if (vu == null) {
            vu = new ValueUnit(0f, unit);
        } else {
            vu.value = 0f;
        }
        return vu;
    }

    public String getEat_time() {
        return eat_time;
    }

    /**
     * Formats from eat_time_long rather than reformatting the eat_time string.
     */
    public String getEat_time_inYYYYMMDDHHmm() {
        return TimeUtil.getYYYYMMDDHHmm(eat_time_long);
    }

    public long getEat_time_long() {
        return eat_time_long;
    }

    /**
     * 根据时间戳计算餐的类型
     */
    public static int getTypeFromLong(long time) {
        // The three meal times are built on the same calendar day as time by moving only hour and
        // minute, so seconds and milliseconds carry over from time.
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time);
        c1.set(Calendar.HOUR_OF_DAY, TimePoint.getHourFromHHMM(TimePoint.getBreakTime()));
        c1.set(Calendar.MINUTE, TimePoint.getMinuteFromHHMM(TimePoint.getBreakTime()));

        long breakfast = c1.getTimeInMillis();

        c1.set(Calendar.HOUR_OF_DAY, TimePoint.getHourFromHHMM(TimePoint.getLunchTime()));
        c1.set(Calendar.MINUTE, TimePoint.getMinuteFromHHMM(TimePoint.getLunchTime()));

        long lunch = c1.getTimeInMillis();

        c1.set(Calendar.HOUR_OF_DAY, TimePoint.getHourFromHHMM(TimePoint.getSupperTime()));
        c1.set(Calendar.MINUTE, TimePoint.getMinuteFromHHMM(TimePoint.getSupperTime()));

        long supper = c1.getTimeInMillis();

        // Each meal matches within 30 minutes (1,800,000 ms) on either side, bounds inclusive,
        // checked in breakfast, lunch, supper order; anything else is a snack. Example: with lunch
        // at 12:00, 11:30:00 and 12:30:00 give TYPE_LUNCH, and 12:31 gives TYPE_SNACK.
        long halfanhour = 1000l * 60l * 30l;

        if (time >= breakfast - halfanhour && time <= breakfast + halfanhour) return TYPE_BREAKFAST;
        if (time >= lunch - halfanhour && time <= lunch + halfanhour) return TYPE_LUNCH;
        if (time >= supper - halfanhour && time <= supper + halfanhour) return TYPE_SUPPER;
        return TYPE_SNACK;
    }

    /**
     * Returns a Chinese label per type code and an empty string for any code outside 0 to 4.
     */
    public String getTypesString() {
        String rst = "";
        switch (type) {
            case 0:
                rst = "早餐";
                break;
            case 1:
                rst = "午餐";
                break;
            case 2:
                rst = "晚餐";
                break;
            case 3:
                rst = "点心";
                break;
            case 4:
                rst = "水果";
                break;
        }
        return rst;
    }

    /**
     * The meal's place in time is its eat time, boxed to Long.
     */
    @Override
    public Long getTime() {
        return eat_time_long;
    }

    /**
     * A recorded meal is always reported as done.
     */
    @Override
    public boolean hasDone() {
        return true;
    }

    /**
     * Returns one File per stored path, in stored order. When a local file is missing and
     * picFileUrls is set, a new file is generated and a download of the matching remote entry is
     * started into it without waiting. Any exception ends the loop silently, skips the save and
     * returns the files gathered so far.
     */
    public List<File> getMealImageFiles(Context context) {
        List<File> imageFiles = new LinkedList<File>();
        if (!TextUtils.isEmpty(thumbPicFiles)) {//如果有图片缓存
            try {
                List<String> uriStrs = new Gson().fromJson(thumbPicFiles, new TypeToken<List<String>>() {
                }.getType());
                boolean isLocalFileChanged = false;
                if (uriStrs != null && uriStrs.size() > 0) {
                    for (int i = 0; i < uriStrs.size(); i++) {
                        File file = new File(uriStrs.get(i));
                        if (!file.exists() && !TextUtils.isEmpty(picFileUrls)) {//下载文件进行处理
                            List<PicReportImage> urls = new Gson().fromJson(picFileUrls, new TypeToken<List<PicReportImage>>() {
                            }.getType());

                            File tf = FileUtil.generatePicFile();
                            //下载
                            Ion.with(context).load(urls.get(i).image).write(tf);
                            file = tf;
                            //生成新的uri并保存到数据库中替换原先的uri
                            uriStrs.remove(i);
                            uriStrs.add(i, file.toString());
                            isLocalFileChanged = true;
                        }
                        if (file != null) {
                            imageFiles.add(file);
                        }
                    }
                    //更新数据库
                    if (isLocalFileChanged) {
                        // The path list is saved again only when a download replaced a path.
                        thumbPicFiles = new Gson().toJson(uriStrs);
                        AlarmUtil.saveOrUpdateMeal(this);
                    }
                }
            } catch (Exception e) {
            }
        }
        return imageFiles;
    }

    /**
     * Uses the same path repair as getMealImageFiles, but get() blocks the calling thread until
     * each download ends, so the new file can be decoded at once. A failed decode only drops that
     * bitmap; any other exception stops the loop before the path list is saved.
     */
    public List<Bitmap> getMealImages(Context context) {
        List<Bitmap> imgs = new LinkedList<Bitmap>();
        if (!TextUtils.isEmpty(thumbPicFiles)) {//如果有图片缓存
            try {
                List<String> uriStrs = new Gson().fromJson(thumbPicFiles, new TypeToken<List<String>>() {
                }.getType());
                boolean isLocalFileChanged = false;
                if (uriStrs != null && uriStrs.size() > 0) {
                    for (int i = 0; i < uriStrs.size(); i++) {
                        File file = new File(uriStrs.get(i));
                        if (!file.exists() && !TextUtils.isEmpty(picFileUrls)) {//下载文件进行处理
                            List<PicReportImage> urls = new Gson().fromJson(picFileUrls, new TypeToken<List<PicReportImage>>() {
                            }.getType());

                            File tf = FileUtil.generatePicFile();
                            //下载
                            Ion.with(context).load(urls.get(i).image).write(tf).get();
                            file = tf;
                            //生成新的uri并保存到数据库中替换原先的uri
                            uriStrs.remove(i);
                            uriStrs.add(i, file.toString());
                            isLocalFileChanged = true;
                        }
                        try {
                            Bitmap bitmap = ImgUtil.decodeUriAsBitmap(context, Uri.fromFile(file));
                            imgs.add(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    //更新数据库
                    if (isLocalFileChanged) {
                        thumbPicFiles = new Gson().toJson(uriStrs);
                        AlarmUtil.saveOrUpdateMeal(this);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return imgs;
    }

    /**
     * Rebuilds the images cache on each call. Every local file that exists is read in 1 KB chunks,
     * Base64-encoded and added with type jpg. Missing files are skipped rather than downloaded,
     * and a file whose read fails is left out, so the result can be shorter than the path list.
     */
    public List<PicReportImage> loadImages() {
        images = new ArrayList<PicReportImage>();
        if (!TextUtils.isEmpty(thumbPicFiles)) {//如果有图片缓存
            try {
                List<String> uriStrs = new Gson().fromJson(thumbPicFiles, new TypeToken<List<String>>() {
                }.getType());
                if (uriStrs != null && uriStrs.size() > 0) {
                    for (int i = 0; i < uriStrs.size(); i++) {
                        PicReportImage image = new PicReportImage();
                        image.type = "jpg";

                        File file = new File(uriStrs.get(i));
                        if (file.exists()) {
                            //转换为base64
                            BufferedInputStream in = null;
                            byte[] bitmapArray;
                            try {
                                in = new BufferedInputStream(new FileInputStream(uriStrs.get(i)));
                                ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
                                byte[] temp = new byte[1024];
                                int size = 0;
                                while ((size = in.read(temp)) != -1) {
                                    out.write(temp, 0, size);
                                }
                                in.close();
                                bitmapArray = out.toByteArray();
                                //进行编码
                                image.image = Base64.encode(bitmapArray);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (image.image != null) {
                                images.add(image);
                            }
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return images;
    }


    /**
     * Deletes each listed file but leaves thumbPicFiles and picFileUrls unchanged, so later image
     * getters see the paths as missing and download them again when remote entries exist.
     */
    public void deleteLocalPicture() {
        if (!TextUtils.isEmpty(thumbPicFiles)) {//如果有图片缓存
            try {
                List<String> uriStrs = new Gson().fromJson(thumbPicFiles, new TypeToken<List<String>>() {
                }.getType());
                if (uriStrs != null && uriStrs.size() > 0) {
                    for (int i = 0; i < uriStrs.size(); i++) {
                        File file = new File(uriStrs.get(i));
                        FileUtil.deleteFile(file);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        return "Meal{" +
                "duid='" + duid + '\'' +
                ", uid='" + uid + '\'' +
                ", type=" + type +
                ", eat_time='" + eat_time + '\'' +
                ", eat_time_long=" + eat_time_long +
                ", images=" + images +
                ", thumbPicFiles='" + thumbPicFiles + '\'' +
                ", picFileUrls='" + picFileUrls + '\'' +
                ", food=" + food +
                ", remark='" + remark + '\'' +
                ", isDeleted=" + isDeleted +
                ", energy=" + energy +
                ", carb=" + carb +
                ", fiber=" + fiber +
                ", protein=" + protein +
                ", fat=" + fat +
                '}';
    }

    /**
     * Appends each item's food name followed by a semicolon, so rice and egg give "rice;egg;" and
     * no items give an empty string.
     */
    public String getMealNames(){
        StringBuilder sb = new StringBuilder();
        for (MealItem item:food) {
            sb.append(Food.getFoodFromDuid(item.food_duid).name).append(";");
        }
        return sb.toString();
    }
}
