// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.validate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

/** The entity, operation and option a validator runs for. */
public class ValidateContext {
	private final String entityKey;
	private final String operateKey;
	private final OperateOption option;

	public ValidateContext(List<Map<String, Object>> validations, String entityKey, String operateKey, OperateOption option) {
		this.entityKey = entityKey;
		this.operateKey = operateKey;
		this.option = option;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}
}
