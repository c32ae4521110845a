/*
 * Ensures that each config type is held by only one record, checking every entity against the
 * type-to-id map returned by CommonReportServiceHelper.getConfigMap.
 */
package kd.fi.psa.opplugin.anls.validator;

import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;

public class CommonConfigSaveOrUpdateValidator extends AbstractValidator {

    @Override
    public void validate() {

        Map<String, Long> map = CommonReportServiceHelper.getConfigMap();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            String type = dataEntity.getDataEntity().getString("type");
            if (map.containsKey(type)) {
                Long id = dataEntity.getDataEntity().getLong("id");
                // A type already in the map is allowed only for the record that holds it: with map
                // {A→10}, a new record (id 0) or id 11 fails and id 10 passes.
                if (id == 0 || !id.equals(map.get(type))) {
                    this.addErrorMessage(dataEntity, "type repeat");
                }
            }
        }
    }
}
