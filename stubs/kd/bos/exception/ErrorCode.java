// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.exception;

public class ErrorCode {
	private final String message;

	/** The stand-in keeps the message only; the code is not read. */
	public ErrorCode(String code, String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
