/*
 * Package-private holder for a hospital, a date and a result.
 */
package com.elvarix.model.db;

class Diagnose {
    public String hospital;
    public String date;
    public String result;
}
