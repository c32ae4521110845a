// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/** A check run on the data entities of an operation before it runs; errors go to its ValidateResult. */
public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
	private final ValidateResult validateResult = new ValidateResult();
	private ValidateContext validateContext = new ValidateContext(null, null, null, OperateOption.create());
	private String entityKey;

	public abstract void validate();

	public void setValidateContext(ValidateContext validateContext) {
		this.validateContext = validateContext;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	/** The entity key set on the validator, else the one of its context. */
	public String getEntityKey() {
		return entityKey != null ? entityKey : validateContext.getEntityKey();
	}

	public String getOperateKey() {
		return validateContext.getOperateKey();
	}

	public OperateOption getOption() {
		return validateContext.getOption();
	}

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		validateResult.addError(dataEntity, message);
	}

	/** The stand-in knows one message level: an error. */
	public void addMessage(ExtendedDataEntity dataEntity, String message) {
		addErrorMessage(dataEntity, message);
	}
}
