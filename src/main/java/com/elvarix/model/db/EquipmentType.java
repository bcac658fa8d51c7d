/*
 * Device record with binding-status codes, a device type code and a list of images. counter and
 * status default to 0, and 0 is STATUS_UNBINDED_NEVER. The _tag constants match field names.
 */
package com.elvarix.model.db;

public class EquipmentType {
    /**
     * Values for status: never bound, bound, unbound by the user, unbound by someone else, or
     * unbound as overdue.
     */
    public static final int STATUS_UNBINDED_NEVER = 0;
    public static final int STATUS_BINDED = 1;
    public static final int STATUS_UNBINDED_BYSELF = 2;
    public static final int STATUS_UNBINDED_BYOTHER = 3;
    public static final int STATUS_UNBINDED_OVERDUE = 4;

    public static final int DEVICE_TYPE_SMTC = 1;

    public static final String serial_no_tag = "serial_no";
    public static final String device_type_id_tag = "device_type_id";
    public static final String counter_tag = "counter";
    public static final String status_tag = "status";
    public static final String device_id_tag = "device_id";
    public String device_type_id;
    public String description;
    public String instruction;
    public String service_phone;
    public String location;
    public String product_type;
    public EquipmentImage[] img_src;
    public String serial_no;
    public Integer counter = 0;
    public Integer status = 0;
    public Integer device_id;

}
