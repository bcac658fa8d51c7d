/*
 * Name and URL of one device picture.
 */
package com.elvarix.model.db;

public class EquipmentImage {
    public String name;
    public String url;

}
