/*
 * Fixes ListMsgDTO's row type to DynamicListInfoDTO so that fastjson can map the rows.
 */
package com.albeno.android.dto;

public class DynamicListMsgDTO extends ListMsgDTO<DynamicListInfoDTO> {
}
