/*
 * Holds one HbA1c reading as a date string and a value string.
 */
package com.elvarix.model.interface_model;

class HbA1cCheck {
    public String date;
    public String HbA1c;
}
