/*
 * An exception carrying a numeric code with its message; toMap returns the code and the message
 * meant for display, while the code-and-message constructor keeps the original text in
 * detailMessage.
 */
package kr.co.callalin.mobileplatform;

import java.util.HashMap;
import java.util.Locale;

public class NXException extends Exception {

	public int errorCode;

	public String errorMessage;

	public String detailMessage;

	public NXException(int code, String message) {
		super(message);
		errorCode = code;
		errorMessage = message;
		detailMessage = message;

		// Codes 1 to 7 and the two sentinel values keep the given message; any other code, such as
		// 0 or 8, shows a fixed text chosen by the default locale.
		if ((code > 0 && code < 8) || code == -999999999
				|| code == -999999998)
			return;

		Locale locale = Locale.getDefault();
		if (locale.getLanguage().equalsIgnoreCase("en")) {
			errorMessage = "error~!~!~!~!~!";
		} else {
			errorMessage = "오류가 발생하였습니다. 잠시 후 다시 시도해주세요.";
		}
	}

	public NXException(int code, String message, Throwable ex) {
		super(message, ex);
		this.errorCode = code;
		this.errorMessage = message;
	}

	public HashMap<String, Object> toMap() {
		HashMap<String, Object> retMap = new HashMap<String, Object>();
		retMap.put("ErrorCode", errorCode);
		retMap.put("ErrorMessage", errorMessage);
		return retMap;
	}

}
