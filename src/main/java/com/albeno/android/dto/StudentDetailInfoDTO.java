/*
 * Holds the info object of the student detail answer, mapped by fastjson through the setters, with
 * each contact as a StudentDetailGuarContactDTO.
 */
package com.albeno.android.dto;

import java.util.ArrayList;

/**
 * A student with the relatives' contacts and the student's own contact (myself).
 */
public class StudentDetailInfoDTO {

	private String name;
	private String studentRollId;
	/**
	 * sex is an int here, while addStudent and saveStudent send sex as a String.
	 */
	private int sex;
	private String birthday;
	/**
	 * Starts as an empty list, so an answer without guarContact gives no rows instead of null.
	 */
	private ArrayList<StudentDetailGuarContactDTO> guarContact = new ArrayList<StudentDetailGuarContactDTO>();
	/**
	 * It has no default, so it is null when the answer has no myself object.
	 */
	private StudentDetailGuarContactDTO myself;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getStudentRollId() { return studentRollId; }
	public void setStudentRollId(String studentRollId) { this.studentRollId = studentRollId; }
	public int getSex() { return sex; }
	public void setSex(int sex) { this.sex = sex; }
	public String getBirthday() { return birthday; }
	public void setBirthday(String birthday) { this.birthday = birthday; }
	public ArrayList<StudentDetailGuarContactDTO> getGuarContact() { return guarContact; }
	public void setGuarContact(ArrayList<StudentDetailGuarContactDTO> guarContact) { this.guarContact = guarContact; }
	public StudentDetailGuarContactDTO getMyself() { return myself; }
	public void setMyself(StudentDetailGuarContactDTO myself) { this.myself = myself; }
}
