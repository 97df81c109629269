/*
 * One entry of the stuGroupList array; it is Serializable so that an entry can be put in an
 * Android Bundle.
 */
package com.albeno.android.dto;

import java.io.Serializable;

/**
 * Who can see a topic: one class, or the whole platform.
 */
public class StuGroupResultDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String classId;
	private String className;
	/**
	 * An entry with whetherAll true stands for the whole platform, for which topicCreate takes a
	 * null classId.
	 */
	private boolean whetherAll;

	public String getClassId() { return classId; }
	public void setClassId(String classId) { this.classId = classId; }
	public String getClassName() { return className; }
	public void setClassName(String className) { this.className = className; }
	public boolean isWhetherAll() { return whetherAll; }
	public void setWhetherAll(boolean whetherAll) { this.whetherAll = whetherAll; }
}
