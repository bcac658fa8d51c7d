package com.elvarix.model.db;

/**
 * Plain holder with no table annotation. Both fields may be null.
 */
class EmergencyContact {
    public String name;
    public String phoneNumber;
}
