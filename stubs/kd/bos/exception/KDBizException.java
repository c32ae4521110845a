// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.exception;

import java.util.IllegalFormatException;

/** A business error: its message is meant for the user. */
public class KDBizException extends RuntimeException {
	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(ErrorCode errorCode, Object... args) {
		super(format(errorCode, args));
	}

	public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), cause);
	}

	private static String format(ErrorCode errorCode, Object... args) {
		try {
			return args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args);
		} catch (IllegalFormatException | NullPointerException e) {
			return errorCode.getMessage();
		}
	}
}
