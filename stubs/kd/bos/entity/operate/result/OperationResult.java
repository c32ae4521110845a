// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.validate.ValidateResult;

/** The outcome of an operation: success, message, the primary keys done and the validation errors. */
public class OperationResult {
	private boolean success = true;
	private String message;
	private final List<Object> successPkIds = new ArrayList<>();
	private final ValidateResult validateResult = new ValidateResult();
	private InteractionContext interactionContext;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	public InteractionContext getInteractionContext() {
		return interactionContext;
	}

	public void setInteractionContext(InteractionContext interactionContext) {
		this.interactionContext = interactionContext;
	}
}
