package com.albeno.android.parser;

import com.alibaba.fastjson.JSON;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.IcdType;

/**
 * Parses a JSON answer into the given DTO class with fastjson; text that is no JSON object is a
 * parse failure (type 0).
 */
public class JsonParser<T extends IcdType> implements Parser<T> {

	private final Class<T> type;

	public JsonParser(Class<T> type) {
		this.type = type;
	}

	@Override
	public T parse(String text) throws MessagingException {
		try {
			T result = JSON.parseObject(text, type);
			if (result == null) {
				throw new MessagingException(0, "empty answer");
			}
			return result;
		} catch (RuntimeException e) {
			throw new MessagingException(0, e.getMessage());
		}
	}
}
