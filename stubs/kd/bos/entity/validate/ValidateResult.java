// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/** The errors found by validation, and which data entities they concern. */
public class ValidateResult {
	private final List<OperateErrorInfo> errors = new ArrayList<>();
	private final Set<ExtendedDataEntity> failed = Collections.newSetFromMap(new IdentityHashMap<>());

	public void addError(ExtendedDataEntity dataEntity, String message) {
		errors.add(new OperateErrorInfo(message));
		failed.add(dataEntity);
	}

	public void addAll(ValidateResult other) {
		errors.addAll(other.errors);
		failed.addAll(other.failed);
	}

	public boolean isFailed(ExtendedDataEntity dataEntity) {
		return failed.contains(dataEntity);
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return errors;
	}
}
