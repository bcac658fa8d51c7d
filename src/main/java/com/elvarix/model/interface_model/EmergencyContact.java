/*
 * Plain holder for an emergency contact's name and phone number.
 */
package com.elvarix.model.interface_model;

/**
 * 紧急联系人信息
 * */
class EmergencyContact {
	
	public String name;
	public String phoneNumber;

}
