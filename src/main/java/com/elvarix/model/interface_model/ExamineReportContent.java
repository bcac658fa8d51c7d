/*
 * Describes one examine report to upload: its tag, examine time, data text and image list. It also
 * holds the tag constants and two lookups between Chinese display names and tags. Both lookups
 * cover the same eleven report kinds, and each of those tags maps to a name that maps back to the
 * same tag. Tags such as CHOL or BloodPressure have no Chinese name in either direction.
 */
package com.elvarix.model.interface_model;

import java.util.List;

//上传检查报告，里面具体的参数
public class ExamineReportContent {
    //唯一标识该报告的ID
    public String unique_identifier = null;
    //报告的uid，如果该字段为空表示是新报告。否则该字段非空
    public String uid = null;
    //该报告的标签，与data字段相对应
    public String tag = null;
    //检查时间，是检查发生的时间
    public String examine_time = null;
    //检查的内容
    public String data;
    //图片
    public List<PicReportImage> images = null;

    //血常规
    public static final String BloodRoutine_tag = "BloodRoutine";
    //尿常规
    public static final String UrineRoutine_tag = "UrineRoutine";
    //肝功能
    public static final String LiverFunction_tag = "LiverFunction";
    //总胆固醇CHOL
    public static final String CHOL_tag = "CHOL";
    //甘油三酯 Triglycerides
    public static final String Triglycerides_tag = "Triglycerides";
    //低密度脂蛋白 LDL
    public static final String LDL_tag = "LDL";
    //高密度脂蛋白 HDL
    public static final String HDL_tag = "HDL";
    //总胆红素 TBIL
    public static final String TBil_tag = "TBIL";
    //谷丙转氨酶 GPT
    public static final String GPT_tag = "GPT";
    //谷草转氨酶 AST
    public static final String AST_tag = "AST";
    //心电图 Electrocardiogram
    public static final String Electrocardiogram_tag = "Electrocardiogram";
    //眼底检查 Fundoscopy
    public static final String Fundoscopy_tag = "Fundoscopy";
    //足部检查 Foot
    public static final String Foot_tag = "Foot";
    //神经系统肌电图 NervousSystemEMG
    public static final String NervousSystemEMG_tag = "NervousSystemEMG";
    //骨密度检查 BMD
    public static final String BMD_tag = "BMD";
    //经颈部部血管B 超 B-neckVessels
    public static final String NeckVessels_tag = "B-neckVessels";
    //胸片 Chest
    public static final String Chest_tag = "Chest";
    //尿微量白蛋白 MAU
    public static final String MAU_tag = "MAU";
    //尿肌酐 UCr
    public static final String UCr_tag = "UCr";
    //糖化血红蛋白 GlycatedHemoglobins
    public static final String GlycatedHemoglobins_tag = "GlycatedHemoglobins";
    //心率 HeartRate
    public static final String HeartRate_tag = "HeartRate";
    //血压 BloodPressure
    public static final String BloodPressure_tag = "BloodPressure";
    //血糖 BloodGlucose
    public static final String BloodGlucose_tag = "BloodGlucose";
    //身高 Height
    public static final String Height_tag = "Height";
    //体重 Weight
    public static final String Weight_tag = "Weight";

    //胰岛素 Insulin
    public static final String Insulin_tag = "Insulin";

    //身体肥胖指数 BMI
    public static final String BMI_tag = "BMI";

    //使用的药的字段相当于 Event_Medicine
    public static final String Medicine_tag = "Medicine";


    //根据中文名获得对应的tag
    public static String getTagByZhName(String cName){
        // Stays null when nothing matches, so any unknown name returns null and the caller must
        // handle that.
        String tag = null;
        // equalsIgnoreCase is called on cName, so a null cName throws NullPointerException. The
        // checks run in order and return on the first match. Ignoring case only matters for the
        // Latin B in 颈部血管B超.
        if(cName.equalsIgnoreCase("血常规"))return BloodRoutine_tag;
        if(cName.equalsIgnoreCase("尿常规"))return UrineRoutine_tag;
        if(cName.equalsIgnoreCase("肝功全部"))return LiverFunction_tag;
        if(cName.equalsIgnoreCase("心电图"))return Electrocardiogram_tag;
        if(cName.equalsIgnoreCase("眼底检查"))return Fundoscopy_tag;
        if(cName.equalsIgnoreCase("足部检查"))return Foot_tag;
        if(cName.equalsIgnoreCase("神经系统肌电图"))return NervousSystemEMG_tag;
        if(cName.equalsIgnoreCase("骨密度检查"))return BMD_tag;
        if(cName.equalsIgnoreCase("颈部血管B超"))return NeckVessels_tag;
        if(cName.equalsIgnoreCase("胸片"))return Chest_tag;
        if(cName.equalsIgnoreCase("尿微量白蛋白"))return MAU_tag;
        return tag;
    }

    //根据tag获得对应的中文名,没有对应时返回tag本身
    public static String getZhNameByTag(String tag){
        // Starts as the input, so an unknown tag comes back unchanged: CHOL gives CHOL. A null tag
        // gives null, because equals on the constants returns false for null.
        String cName = tag;
        // Unlike getTagByZhName, this match is case-sensitive, so "bloodroutine" finds nothing and
        // is returned as it is.
        if(BloodRoutine_tag.equals(tag))cName = "血常规";
        else if(UrineRoutine_tag.equals(tag))cName = "尿常规";
        else if(LiverFunction_tag.equals(tag))cName = "肝功全部";
        else if(Electrocardiogram_tag.equals(tag))cName = "心电图";
        else if(Fundoscopy_tag.equals(tag))cName = "眼底检查";
        else if(Foot_tag.equals(tag))cName = "足部检查";
        else if(NervousSystemEMG_tag.equals(tag))cName = "神经系统肌电图";
        else if(BMD_tag.equals(tag))cName = "骨密度检查";
        else if(NeckVessels_tag.equals(tag))cName = "颈部血管B超";
        else if(Chest_tag.equals(tag))cName = "胸片";
        else if(MAU_tag.equals(tag))cName = "尿微量白蛋白";
        return cName;
    }
}
