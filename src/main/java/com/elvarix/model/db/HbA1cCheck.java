/*
 * Package-private holder pairing an HbA1c value with its date, both strings.
 */
package com.elvarix.model.db;

class HbA1cCheck {
    public String HbA1c;
    public String date;
}
