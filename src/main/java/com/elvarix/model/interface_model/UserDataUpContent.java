/*
 * Models the profile data a user keeps up to date, used both as JSON content from the server and
 * as a row in the ORMLite table UserInfor_table. The string constants are the parameter names used
 * when profile fields are uploaded. Only fields annotated with @DatabaseField become columns.
 * Height, weight, goals, schedule and the other unannotated objects live only in memory.
 * Complications are held in an in-memory list that is created lazily and managed through the add,
 * delete and clear methods. A separate string field is the persisted column for them, and it is
 * marked @Expose(serialize=false).
 */
package com.elvarix.model.interface_model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.LinkedList;
import java.util.List;

/**
 * 用户自己维护的所有数据，后台服务器从数据库pull到的Json数据
 * 
 */
@DatabaseTable(tableName="UserInfor_table")
public class UserDataUpContent implements BaseModel{
	/**上传所需要的属性名称*/
	public final static String uid_tag = "uid";
	public final static String birthday_tag = "birthday";
	public final static String name_tag = "name";
	public final static String sex_tag = "sex";
	public final static String complications_tag = "complications";
	public final static String location_tag="location";
	public final static String email_tag="email";
	public final static String height_tag="height";
	public final static String weight_tag="weight";
	public final static String firstDiagnosedDate_tag = "firstDiagnosedDate";
	public final static String isHyperlipemia_tag="isHyperlipemia";
	public final static String isHypertension_tag="isHypertension";
    public final static String photo_tag ="photo";
    public final static String cellPhoneNumber_tag ="cellPhoneNumber";
    public final static String diabetesType_tag =  "diabetesType"; //类型
    public final static String treatment_tag = "treatment"; //治疗方式
    public final static String hebingzheng_tag = "comorbidity"; //并发症

    public final static String address_tag = "address"; //地址
    public final static String medical_insurance = "medical_insurance"; //医保信息
    public final static String case_number = "case_number"; //病历号
    public final static String hospital = "hospital"; //医院


    public final static String drink_frequency = "drink_frequency"; //饮酒频率
    public final static String drink_age = "drink_age"; //饮酒年龄
    public final static String smoke_frequency = "smoke_frequency"; //吸烟频率
    public final static String smoke_age = "smoke_age"; //吸烟年龄

    public final static String work_type = "work_type"; //工作类型
    public final static String sport_frequency = "sport_frequency"; //运动
    public final static String sport_strength = "sport_strength"; //运动
    public final static String sport_long_time = "sport_long_time"; //运动

    public final static String blood_type = "blood_type"; //血型
    public final static String microalbuminuria = "microalbuminuria"; //尿微量白蛋白
    public final static String blood_sugar_highest_record = "blood_sugar_highest_record"; //血糖最高记录

    /**
     * Key for the patient number field, kept apart from uid, which is the table's primary key
     * below.
     */
    public final static String patient_uid = "patient_uid"; //编号


    public final static String family_hypertension = "family_hypertension"; //高血压
    public final static String family_coronary_heart_disease = "family_coronary_heart_disease"; //冠心病
    public final static String family_cerebrovascular = "family_cerebrovascular"; //脑血管
    public final static String family_diabetes = "family_diabetes"; //糖尿病
    public final static String family_high_cholesterol = "family_high_cholesterol"; //高胆固醇
    public final static String bust = "bust"; //胸围
    public final static String hips = "hips"; //臀围

    public final static String pathogenesis_random_blood_sugar = "pathogenesis_random_blood_sugar"; //随机血糖
    public final static String pathogenesis_postprandial_blood_sugar = "pathogenesis_postprandial_blood_sugar"; //餐后血糖
    public final static String pathogenesis_limosis_blood_sugar = "pathogenesis_limosis_blood_sugar"; //空腹血糖

    public final static String document_type = "document_type"; //证件类型
    public final static String document_number = "document_number"; //证件号

    public final static String insurance_number = "insurance_number"; //医保号

    /**
     * The insulin release, glucose tolerance and C-peptide series share the same five time points,
     * 0, 30, 60, 120 and 180 minutes, used as the key suffix, so a full test uploads fifteen
     * values.
     */
    public final static String insulin_release_test_0 = "insulin_release_test_0"; //胰岛素释放试验0分钟
    public final static String insulin_release_test_30 = "insulin_release_test_30"; //胰岛素释放试验30分钟
    public final static String insulin_release_test_60 = "insulin_release_test_60"; //胰岛素释放试验60分钟
    public final static String insulin_release_test_120 = "insulin_release_test_120"; //胰岛素释放试验120分钟
    public final static String insulin_release_test_180 = "insulin_release_test_180"; //胰岛素释放试验180分钟

    public final static String hlucose_tolerance_test_0 = "hlucose_tolerance_test_0"; //葡萄糖耐量试验0分钟
    public final static String hlucose_tolerance_test_30 = "hlucose_tolerance_test_30"; //葡萄糖耐量试验30分钟
    public final static String hlucose_tolerance_test_60 = "hlucose_tolerance_test_60"; //葡萄糖耐量试验60分钟
    public final static String hlucose_tolerance_test_120 = "hlucose_tolerance_test_120"; //葡萄糖耐量试验120分钟
    public final static String hlucose_tolerance_test_180 = "hlucose_tolerance_test_180"; //葡萄糖耐量试验180分钟

    public final static String c_peptide_0 = "c_peptide_0"; //C肽0分钟
    public final static String c_peptide_30= "c_peptide_30"; //C肽30分钟
    public final static String c_peptide_60 = "c_peptide_60"; //C肽60分钟
    public final static String c_peptide_120= "c_peptide_120"; //C肽120分钟
    public final static String c_peptide_180= "c_peptide_180"; //C肽180分钟




    /**用户唯一ID*/
    @DatabaseField(canBeNull=false,id=true)
	public String uid;
	
	/**出生日期：如 1993-01-01*/
    @DatabaseField(canBeNull=false)
	public String birthday;
	
	/**名字*/
    @DatabaseField(canBeNull=false)
	public String name;

	/**性别*/
    @DatabaseField(canBeNull=false)
	public Integer sex;

	/**并发症*/

	@Expose(serialize=false)
	@DatabaseField
	private String complicationStr;
	private List<String> complications;

	/**得病年龄*/
    @DatabaseField
	public String firstDiagnosedDate;
	
	/**身高*/
    public Float height=0f;
	
	/**体重*/
	public Float weight;
	
	/**腰围*/
	public Float waistLine; 
	
	/**地址*/
    @DatabaseField
	public String location;
	
	/**邮箱 */
    @DatabaseField
	public String email;

	/**基本治疗目标*/
	public PersonalGoals goals;
	
	/**最近一次血红蛋白检测*/
	public HbA1cCheck lastHbA1cChecking;
	/**最后，眼睛的检查日期*/
	public String lastRetinaCheckingDate;
	/**最后的检查日期*/
	public String lastExaminationDate;
	
	/**最新的病情诊断，诊断结果*/
	public Diagnose lastDiagnosed;
	
	/**日程*/
	public PersonalSchedule schedule;
	
	/**紧急联系人*/
	public EmergencyContact emergencyContact;

	/**照片*/
    @DatabaseField
    public String photo;

    /**手机号码*/
    @DatabaseField
    public String cellPhoneNumber;

    /**高血压*/
    @DatabaseField
    public Boolean isHypertension;
    /**高血脂*/
    @DatabaseField
    public Boolean isHyperlipemia;


    /**
     * Persisted column for the diabetes type, uploaded under diabetesType_tag.
     */
    @DatabaseField
    public String diabetesType;

    /**吸烟史*/
    public String smokingHistory;
    /**喝酒史*/
    public String drinkingHistory;



	/**
	 * ORMLite needs a no-argument constructor to build rows it reads from the table, and Gson can
	 * use it when deserializing.
	 */
	public UserDataUpContent()
	{
		
	}
	
	/**
	 * Sets only the seven identity and contact fields, and every other field keeps its initializer
	 * or stays null. uid, birthday, name and sex are declared canBeNull=false, so these must be
	 * non-null before the object is saved. The int sex is boxed into the Integer field.
	 */
	public UserDataUpContent(String uid,String name,int sex,String birthday,
			                 String location,String email,String photo)
	{
		this.uid=uid;
		this.name=name;
		this.sex=sex;
		this.birthday=birthday;
		this.location=location;
		this.email=email;
		this.photo = photo;
	}

	/**
	 * Returns 0.0f instead of null, so callers can do arithmetic safely. For example, after
	 * setHeight(null) this still returns 0.0f.
	 */
	public Float getHeight() {
        return height!=null ? height : 0.0f;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    /**
     * Returns the live list or null, not a copy, so a caller that edits the result changes this
     * object.
     */
    public  List<String> getComplication(){
        return complications;
    }

    /**
     * Creates a LinkedList on first use. Duplicates are not checked, so adding "A" twice leaves
     * two entries, each appended at the end.
     */
    public void addComplication(String complication){
        if(complications == null){
            complications = new LinkedList<String>();
        }
        complications.add(complication);
    }


    /**
     * Removes only the first entry that matches case-insensitively. For example, with the list [A,
     * b, B], deleting "B" removes "b" at index 1 and keeps the later "B". Breaking right after the
     * remove means the index shift caused by removal is never reached. A null list is a no-op, and
     * a null argument matches nothing.
     */
    public void delComplication(String compication)
    {
        if(complications == null)
        {
            return;
        }
        for(int i=0;i< complications.size();i++)
        {
            if(complications.get(i).equalsIgnoreCase(compication))
            {
                complications.remove(i);
                break;
            }
        }
    }


    /**
     * Resets to null rather than to an empty list, so getComplication returns null afterwards and
     * the next add starts a new list.
     */
    public void clearComplication(){
        complications = null;
    }
}
