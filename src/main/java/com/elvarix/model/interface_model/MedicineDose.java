/*
 * Stores one medicine dose, with its planned amount and the amount taken, linked either to an
 * EventContent or to a Plan_Detail. It also offers shallow copies that carry only amount,
 * amountTaken and name. A copy has no id and no links, so it can be attached to another record and
 * saved as a new row.
 */
package com.elvarix.model.interface_model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

//用药的模型，这是一次用药的模型。
@DatabaseTable(tableName = "MedicineDose_table")
public class MedicineDose {

    public MedicineDose() {
    }

    //ID是自动生成的
    @Expose(serialize = false)
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(canBeNull = false)
    //剂量，浮点数
    public Float amount;
    //实际用量
    @DatabaseField
    public Float amountTaken;
    //药品名称。
    @DatabaseField(canBeNull = false)
    public String name;

    //另外两个字段是外键：content指向EventContent，plan_detail指向Plan_Detail，
    //在json序列化的时候被忽略
    @Expose(serialize = false)
    @DatabaseField(columnName = "content", foreign = true,
            foreignAutoRefresh = true, canBeNull = true)
    public transient EventContent content;

    /**
     * Set when the dose belongs to a plan detail; Plan_Detail.medicines names this field as its
     * foreignFieldName to load doses.
     */
    @Expose(serialize = false)
    @DatabaseField(columnName = "plan_detail", foreign = true,
            foreignAutoRefresh = true, canBeNull = true)
    public transient Plan_Detail plan_detail;

    public MedicineDose getCopy() {
        MedicineDose md = new MedicineDose();
        md.amount = this.amount;
        md.amountTaken = this.amountTaken;
        md.name = this.name;

        return md;
    }

    public static MedicineDose getCopy(MedicineDose m) {
        MedicineDose md = new MedicineDose();
        md.amount = m.amount;
        md.amountTaken = m.amountTaken;
        md.name = m.name;

        return md;
    }

    /**
     * Always returns a new LinkedList; a null collection yields an empty list, and a null element
     * throws NullPointerException.
     */
    public static List<MedicineDose> getMedicineDoseListCopy(Collection<MedicineDose> from) {
        List<MedicineDose> to = new LinkedList<>();
        if (from != null) {
            for (MedicineDose md : from) {
                to.add(md.getCopy());
            }
            return to;
        } else
            return to;
    }

}
