/*
 * Holds a user's profile as an ORMLite row in UserInfor_table, keyed by uid, with name, sex and
 * birthday required. Only fields marked @DatabaseField are persisted; the other public fields,
 * such as schedule, goals and the last check results, exist only in memory. The string constants
 * give key names, and several of them equal persisted field names and so equal their ORMLite
 * column names. Complications sit in an in-memory list edited by add, delete and clear calls. Two
 * static helpers translate a diabetes type given either as a numeric code or as its label.
 */
package com.elvarix.model.db;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.model.interface_model.BaseModel;

import java.util.LinkedList;
import java.util.List;

@DatabaseTable(tableName = "UserInfor_table")
public class UserDataUpContent implements BaseModel {

    /**
     * Values stored in sex; isFemale also reads a null sex as female, so a profile built without
     * sex behaves as SEX_FEMALE.
     */
    public static final int SEX_MALE = 1;   //男为 1
    public static final int SEX_FEMALE = 0; // 女为 0

    /**
     * Where a tag equals a field name, as uid_tag does with uid, it is also that field's default
     * ORMLite column name, so renaming the field without the tag makes the two differ.
     */
    public static final String uid_tag = "uid";
    public static final String name_tag = "name";
    public static final String height_tag = "height";
    public static final String weight_tag = "weight";
    public static final String firstDiagnosedDate_tag = "firstDiagnosedDate";
    public static final String diabetesType_tag = "diabetesType";
    public static final String treatment_tag = "treatment";
    public static final String complications_tag = "complications";
    public static final String isHypertension_tag = "isHypertension";
    public static final String isHyperlipemia_tag = "isHyperlipemia";
    public static final String hebingzheng_tag = "comorbidity";

    public static final String blood_type = "blood_type";
    public static final String document_type = "document_type";
    public static final String document_number = "document_number";
    public static final String medical_insurance = "medical_insurance";
    public static final String insurance_number = "insurance_number";
    public static final String cellPhoneNumber_tag = "cellPhoneNumber";
    public static final String birthday_tag = "birthday";
    public static final String sex_tag = "sex";
    public static final String location_tag = "location";
    public static final String email_tag = "email";
    public static final String photo_tag = "photo";
    public static final String address_tag = "address";
    public static final String drink_frequency = "drink_frequency";
    public static final String drink_age = "drink_age";
    public static final String smoke_frequency = "smoke_frequency";
    public static final String smoke_age = "smoke_age";
    public static final String family_hypertension = "family_hypertension";
    public static final String family_high_cholesterol = "family_high_cholesterol";
    public static final String family_diabetes = "family_diabetes";
    public static final String family_cerebrovascular = "family_cerebrovascular";
    public static final String family_coronary_heart_disease = "family_coronary_heart_disease";
    public static final String sport_frequency = "sport_frequency";
    public static final String sport_long_time = "sport_long_time";
    public static final String sport_strength = "sport_strength";
    public static final String work_type = "work_type";
    public static final String pal_level_tag = "pal_level";
    public static final String EER_tag = "EER";
    public static final String energy_EER_tag = "energy_EER";
    public static final String energy_unit_tag = "energy_unit";
    public static final String case_number = "case_number";
    public static final String patient_uid = "patient_uid";
    public static final String hospital = "hospital";
    public static final String pathogenesis_random_blood_sugar = "pathogenesis_random_blood_sugar";
    public static final String blood_sugar_highest_record = "blood_sugar_highest_record";
    public static final String pathogenesis_postprandial_blood_sugar = "pathogenesis_postprandial_blood_sugar";
    public static final String pathogenesis_limosis_blood_sugar = "pathogenesis_limosis_blood_sugar";
    public static final String c_peptide_0 = "c_peptide_0";
    public static final String c_peptide_30 = "c_peptide_30";
    public static final String c_peptide_60 = "c_peptide_60";
    public static final String c_peptide_120 = "c_peptide_120";
    public static final String c_peptide_180 = "c_peptide_180";
    public static final String hlucose_tolerance_test_0 = "hlucose_tolerance_test_0";
    public static final String hlucose_tolerance_test_30 = "hlucose_tolerance_test_30";
    public static final String hlucose_tolerance_test_60 = "hlucose_tolerance_test_60";
    public static final String hlucose_tolerance_test_120 = "hlucose_tolerance_test_120";
    public static final String hlucose_tolerance_test_180 = "hlucose_tolerance_test_180";
    public static final String insulin_release_test_0 = "insulin_release_test_0";
    public static final String insulin_release_test_30 = "insulin_release_test_30";
    public static final String insulin_release_test_60 = "insulin_release_test_60";
    public static final String insulin_release_test_120 = "insulin_release_test_120";
    public static final String insulin_release_test_180 = "insulin_release_test_180";
    public static final String microalbuminuria = "microalbuminuria";
    public static final String PAL_5 = "PAL_5";
    public static final String PAL_4 = "PAL_4";
    public static final String PAL_3 = "PAL_3";
    public static final String PAL_2 = "PAL_2";
    public static final String PAL_1 = "PAL_1";
    public static final String PAL_0 = "PAL_0";
    public static final String hips = "hips";
    public static final String bust = "bust";


    /**
     * uid is the table's primary key, so each user has at most one row.
     */
    @DatabaseField(id = true, canBeNull = false)
    public String uid;

    @DatabaseField(canBeNull = false)
    public String name;

    @DatabaseField(canBeNull = false)
    public Integer sex;

    @DatabaseField(canBeNull = false)
    public String birthday;

    @DatabaseField
    public String location;

    @DatabaseField
    public String email;

    @DatabaseField
    public String photo;


    @DatabaseField
    public String cellPhoneNumber;

    public String lastExaminationDate;

    public HbA1cCheck lastHbA1cChecking;

    public String lastRetinaCheckingDate;

    public Diagnose lastDiagnosed;



    public String bdoctor;

    public String pal_level;
    public String energy_unit;
    public String drinkingHistory;
    public String smokingHistory;
    public PersonalSchedule schedule;   // 不存入数据库
    public PersonalGoals goals;
    public EmergencyContact emergencyContact;

    public Float waistLine; //腰围
    public Boolean is_SMTC_binded;    //微传设备是否绑定



    public UserDataUpContent() {

    }


    /**
     * Fills only identity and contact fields; diabetes data and the phone number stay null, and
     * height and weight keep their 0 defaults.
     */
    public UserDataUpContent(String uid, String name, int sex, String birthday, String location, String email, String photo) {
        this.uid = uid;
        this.name = name;
        this.sex = sex;
        this.birthday = birthday;
        this.location = location;
        this.email = email;
        this.photo = photo;

    }


    @DatabaseField
    public String firstDiagnosedDate;

    @Expose(serialize = false)
    @DatabaseField
    private String complicationStr;


    @DatabaseField
    public String diabetesType;

    @DatabaseField
    public Boolean isHyperlipemia;  // 是否合并高血脂

    @DatabaseField
    public Boolean isHypertension;  // 是否合并高血压


    /**
     * 能量需要量的值，这个值的单位跟能量需要量的单位保持一致
     */
    public Float energy_EER;

    /**
     * Has no column of its own; it starts null, becomes a LinkedList on the first addComplication
     * and returns to null on clearComplication, so getComplication may return null.
     */
    private List<String> complications;

    /**
     * Both start at 0, but setHeight accepts null, which is why getHeight and getHeightString
     * check for it.
     */
    public Float height = 0f;
    public Float weight = 0f;

    /**
     * 获取身高，为空时返回0
     */
    public Float getHeight() {
        return height != null ? height : Float.valueOf(0f);
    }

    public String getHeightString() {
        // Concatenation gives Float's text form, e.g. 170.5f becomes "170.5" and 170f becomes
        // "170.0"; null gives an empty string rather than "null".
        return (height == null) ? "" : ("" + height);
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public List<String> getComplication() {
        return complications;
    }

    public void addComplication(String complication) {

        // The list is created lazily, so an untouched profile keeps null; duplicates are not
        // checked, so adding the same name twice stores it twice.
        if (complications == null) {
            complications = new LinkedList<String>();
        }
        complications.add(complication);
    }

    public void delComplication(String complication) {

        // Removes only the first entry that matches ignoring case, e.g. deleting "Nephropathy"
        // from [nephropathy, nephropathy] leaves one entry.
        for (int i = 0; i < complications.size(); i++) {

            String temp = complications.get(i);
            if (temp.equalsIgnoreCase(complication)) {

                complications.remove(i);
                break;
            }
        }
    }

    public void clearComplication() {

        complications = null;
    }


    public boolean isFemale() {
        // True for 0 and for null; 1 and any other value give false.
        return sex == null || sex == 0;
    }

    /**
     * type返回的有可能是数字，有可能是中文，匹配出相应的字符串
     */
    public String getDiabetesTypeString() {
        return getDiabetesTypeString(diabetesType);
    }

    /**
     * type返回的有可能是数字，有可能是中文，匹配出相应的字符串
     */
    public static String getDiabetesTypeString(String diabetesType) {
        String typeName = "";
        // The null test has to come first because a switch on a null String throws
        // NullPointerException; "0" and the placeholder label itself also map to the placeholder.
        if (diabetesType == null || diabetesType.equalsIgnoreCase("0") || diabetesType.equalsIgnoreCase("请选择糖尿病类型")) {

            typeName = "请选择糖尿病类型";
        } else {

            // Each case pair accepts a label or its numeric code, e.g. "3" and "2型糖尿病" both yield
            // "2型糖尿病"; unmatched text falls to the placeholder. The pairs must stay in step with
            // getDiabetesTypeIntCode.
            switch (diabetesType) {
                case "前驱糖尿病":
                case "5":
                    typeName = "前驱糖尿病";
                    break;
                case "1型糖尿病":
                case "2":
                    typeName = "1型糖尿病";
                    break;
                case "2型糖尿病":
                case "3":
                    typeName = "2型糖尿病";
                    break;
                case "妊娠糖尿病":
                case "4":
                    typeName = "妊娠糖尿病";
                    break;
                case "其他糖尿病":
                case "6":
                    typeName = "其他糖尿病";
                    break;
                case "无糖尿病":
                case "1":
                    typeName = "无糖尿病";
                    break;
                default:
                    typeName = "请选择糖尿病类型";
                    break;
            }
        }
        return typeName;
    }


    /**
     * type返回的有可能是数字，有可能是中文，匹配出相应的数字编码
     */
    public static String getDiabetesTypeIntCode(String diabetesType) {
        String typeName = "";
        // Uses the same pairs as getDiabetesTypeString but returns the code: null, "0", the
        // placeholder and unknown text all give "0", while "妊娠糖尿病" or "4" give "4".
        if (diabetesType == null || diabetesType.equalsIgnoreCase("0") || diabetesType.equalsIgnoreCase("请选择糖尿病类型")) {

            typeName = "0";
        } else {

            switch (diabetesType) {
                case "前驱糖尿病":
                case "5":
                    typeName = "5";
                    break;
                case "1型糖尿病":
                case "2":
                    typeName = "2";
                    break;
                case "2型糖尿病":
                case "3":
                    typeName = "3";
                    break;
                case "妊娠糖尿病":
                case "4":
                    typeName = "4";
                    break;
                case "其他糖尿病":
                case "6":
                    typeName = "6";
                    break;
                case "无糖尿病":
                case "1":
                    typeName = "1";
                    break;
                default:
                    typeName = "0";
                    break;
            }
        }
        return typeName;
    }
}
