package com.albeno.android.parser;

import com.albeno.android.dto.UploadPicMsgDTO;

/**
 * Parses the answer to a head image or certificate upload.
 */
public class UploadPicParser extends JsonParser<UploadPicMsgDTO> {

	public UploadPicParser() {
		super(UploadPicMsgDTO.class);
	}
}
