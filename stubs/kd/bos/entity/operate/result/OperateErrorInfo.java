// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
	private final String message;

	public OperateErrorInfo(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
