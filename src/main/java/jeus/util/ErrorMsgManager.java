package jeus.util;

import java.text.MessageFormat;

/**
 * Turns a message constant into the text of an exception.
 */
public class ErrorMsgManager {
	public static String getLocalizedString(String message, Object... params) {
		return params.length == 0 ? message : MessageFormat.format(message, params);
	}
}
