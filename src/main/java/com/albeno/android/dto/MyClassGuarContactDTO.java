package com.albeno.android.dto;

import android.widget.EditText;

/**
 * The two fields of one relative's row on the student screen.
 */
public class MyClassGuarContactDTO {

	private EditText nameEdit;
	private EditText phoneEdit;

	public EditText getNameEdit() { return nameEdit; }
	public void setNameEdit(EditText nameEdit) { this.nameEdit = nameEdit; }
	public EditText getPhoneEdit() { return phoneEdit; }
	public void setPhoneEdit(EditText phoneEdit) { this.phoneEdit = phoneEdit; }
}
