/*
 * Fixes ListMsgDTO's row type to DynamicReplyListInfoDTO so that fastjson can map the rows.
 */
package com.albeno.android.dto;

public class DynamicReplyListMsgDTO extends ListMsgDTO<DynamicReplyListInfoDTO> {
}
