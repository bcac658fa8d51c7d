/*
 * Holds one food tag label with its color, both plain strings.
 */
package com.elvarix.model.db;

public class FoodTag {
    public String tag;
    public String color;
}
