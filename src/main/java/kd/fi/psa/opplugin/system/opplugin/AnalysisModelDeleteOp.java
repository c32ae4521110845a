/*
 * Before the delete transaction, drops the physical model of each valid analysis model, first for
 * the default database and then for ClickHouse. Any failure is logged and rethrown as a business
 * exception, which aborts the operation and leaves the later models unprocessed.
 */
package kd.fi.psa.opplugin.system.opplugin;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.business.base.designer.model.ModelMetaDesigner;
import kd.fi.psa.common.base.designer.enums.DataBaseType;

public class AnalysisModelDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
            try {
                ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(validExtDataEntity.getBillPkId());
                // The same ModelBusinessDynamic is reused, and only its database type changes. A
                // new designer is created for each type, so each delete targets that type's
                // storage.
                dynamic.setDatabaseType(DataBaseType.DEFAULT);
                ModelMetaDesigner.create(dynamic).delete();
                dynamic.setDatabaseType(DataBaseType.ClickHouse);
                ModelMetaDesigner.create(dynamic).delete();
            } catch (Exception ex) {
                LogFactory.getLog(AnalysisModelDeleteOp.class).error("[faf]op delete model", ex);
                // Rethrowing stops the operation, so the records are not deleted while their model
                // tables remain only partly removed.
                throw new KDBizException(ex.getMessage());
            }
        }
    }
}
