package com.albeno.android.parser;

import com.albeno.android.dto.MessageUploadPicMsgDTO;

/**
 * Parses the answer to a topic picture upload.
 */
public class MessageUploadPicParser extends JsonParser<MessageUploadPicMsgDTO> {

	public MessageUploadPicParser() {
		super(MessageUploadPicMsgDTO.class);
	}
}
