// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.validate;

import java.util.function.Predicate;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;

/** Reports each data entity whose value of the property is empty. */
public class RequiredValidator extends AbstractValidator {
	private final String name;
	private final String displayName;
	private final Predicate<Object> isEmpty;

	public RequiredValidator(IDataEntityProperty property, String name, String displayName, Predicate<Object> isEmpty) {
		this.name = name;
		this.displayName = displayName;
		this.isEmpty = isEmpty;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			if (isEmpty.test(dataEntity.getValue(name))) {
				addErrorMessage(dataEntity, String.format("请填写“%s”。", displayName));
			}
		}
	}
}
