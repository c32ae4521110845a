/*
 * Stops a data source from being saved when its datasource_type is the BCM code and synctype is
 * on, unless a Scenario dimension row in entryentityfilterapi has a non-empty textfilter_tag. Each
 * data entity is checked on its own, and errors are attached to the entity that failed.
 */
package kd.fi.psa.opplugin.system.datasource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;

/**
 * 数据源保存校验
 */
public class DataSourceSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (final ExtendedDataEntity dataEntity : this.dataEntities) {
			validateEntry(dataEntity);
		}
	}

	private void validateEntry(final ExtendedDataEntity dataEntity) {
		final DynamicObject newEntity = dataEntity.getDataEntity();
		String datasourceType = newEntity.getString("datasource_type");
		boolean synctype = newEntity.getBoolean("synctype");
		// Other source types, and BCM sources with synctype off, skip the check entirely.
		if (DataSourceTypeEnum.BCM.getCode().equals(datasourceType) && synctype) {
			DynamicObjectCollection entryentity = newEntity.getDynamicObjectCollection("entryentityfilterapi");
			// An empty filter collection leaves this false, so the missing-range error is still
			// raised below.
			boolean tagScenario = false;
			for (DynamicObject dyn : entryentity) {
				String number = dyn.getString("bcmdimension.number");
				if ("Scenario".equals(number)) {
					tagScenario = true;
					String textfilterTag = dyn.getString("textfilter_tag");
					// Each Scenario row with an empty range adds the message, so two such rows
					// report it twice.
					if (StringUtils.isEmpty(textfilterTag)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("请输入情景维度的取数范围。","DataSourceSaveValidator_0", "fi-psa-opplugin"));
					}
				}
			}
			// No Scenario row at all gives the same message as an empty range.
			if (!tagScenario) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("请输入情景维度的取数范围。","DataSourceSaveValidator_0", "fi-psa-opplugin"));
			}
		}
	}
}
