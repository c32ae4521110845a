// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/** Before the transaction: the valid data entities; a plug-in may cancel the operation with a message. */
public class BeforeOperationArgs {
	private final DynamicObject[] dataEntities;
	private final List<ExtendedDataEntity> validExtDataEntities;
	private boolean cancel;
	private String cancelMessage;

	public BeforeOperationArgs(DynamicObject[] dataEntities, List<ExtendedDataEntity> validExtDataEntities) {
		this.dataEntities = dataEntities;
		this.validExtDataEntities = validExtDataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public List<ExtendedDataEntity> getValidExtDataEntities() {
		return validExtDataEntities;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}
}
