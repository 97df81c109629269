/*
 * Fixes ListMsgDTO's row type to TopicListInfoDTO so that fastjson can map the rows.
 */
package com.albeno.android.dto;

public class TopicListMsgDTO extends ListMsgDTO<TopicListInfoDTO> {
}
