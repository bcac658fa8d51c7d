/*
 * Holds a leave-medicine record id, a notice and its items; isValid needs the id set and at least
 * one item.
 */
package com.elvarix.model.db;

import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.config.Config;

import java.util.List;

@DatabaseTable(tableName = "MedUseState_Table")
public class MedicineSituation {
	public String leave_medicine_records_id;
	public String notice;
	public List<MedicineSituationItem> leave_medicine_info;

	public boolean isValid() {
		return leave_medicine_records_id != null && leave_medicine_info != null
				&& leave_medicine_info.size() > 0;
	}


    public void setNotice(String notice) {
        this.notice = notice;
        // Each notice change passes this whole object on to Config at once.
        Config.setMedicineSituation(this);
    }
}
