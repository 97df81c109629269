/*
 * Fixes ListMsgDTO's row type to VoteRemarkListInfoDTO so that fastjson can map the rows.
 */
package com.albeno.android.dto;

public class VoteRemarkListMsgDTO extends ListMsgDTO<VoteRemarkListInfoDTO> {
}
