/*
 * Plain holder pairing a numeric value with a unit string and id.
 */
package com.elvarix.model.db;

public class TValueUnit {
    public Float value; //数值
    public String unit; // 单位
    public Integer id;
}
