package com.albeno.android.parser;

import com.albeno.android.error.MessagingException;
import com.albeno.android.model.IcdType;

/**
 * Turns a server answer into its DTO.
 */
public interface Parser<T extends IcdType> {

	T parse(String text) throws MessagingException;
}
