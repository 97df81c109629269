package com.albeno.android.dto;

import com.albeno.android.model.IcdType;

import java.util.ArrayList;

/**
 * A whole list answer: one page of rows and the paging.
 */
public class ListMsgDTO<T> extends IcdType {

	private ArrayList<T> info = new ArrayList<T>();
	private PageInfoDTO pageInfo = new PageInfoDTO();

	public ArrayList<T> getInfo() { return info; }
	public void setInfo(ArrayList<T> info) { this.info = info; }
	public PageInfoDTO getPageInfo() { return pageInfo; }
	public void setPageInfo(PageInfoDTO pageInfo) { this.pageInfo = pageInfo; }
}
