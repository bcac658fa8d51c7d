/*
 * Report request extending BaseRequest. Its content holds one patient_uid and starts as a new Pid,
 * so getContent is non-null unless setContent(null) is called.
 */
package com.elvarix.act.frag.entity;

public class RequestReport extends BaseRequest{
	private Pid content = new Pid();

	public Pid getContent() {
		return content;
	}
	public void setContent(Pid content) {
		this.content = content;
	}

	/**
	 * Pid is a non-static inner class, so creating one from outside needs an enclosing
	 * RequestReport instance.
	 */
	public class Pid{
		private String patient_uid;

		public String getPatient_uid() {
			return patient_uid;
		}
		public void setPatient_uid(String patient_uid) {
			this.patient_uid = patient_uid;
		}
	}

}
