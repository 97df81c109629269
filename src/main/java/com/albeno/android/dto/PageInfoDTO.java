package com.albeno.android.dto;

/**
 * Paging of a list answer.
 */
public class PageInfoDTO {

	private int totalPage;

	public int getTotalPage() { return totalPage; }
	public void setTotalPage(int totalPage) { this.totalPage = totalPage; }
}
