/*
 * Runs the per-entity check for every entity being saved; any exception raised on the way is
 * converted by FAFUtils.bizExption and thrown, which skips the remaining entities.
 */
package kd.fi.psa.opplugin.index;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.psa.common.base.common.FAFUtils;

public class IndexModelSchemaSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        try {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                validate(dataEntity);
            }
        } catch (Exception exception) {
            throw FAFUtils.bizExption(exception);
        }
    }

    private void validate(ExtendedDataEntity dataEntity) {
    }
}
