/*
 * Before the delete transaction runs, builds each validated index model from its primary key and
 * deletes it through the model designer. Only entities that passed validation are processed, one
 * after another. The first failure is logged and rethrown as a KDBizException carrying the
 * original message, so the remaining models are not processed.
 */
package kd.fi.psa.opplugin.index;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.business.base.designer.model.IndexModelMetaDesigner;

public class IndexModelDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
            try {
                IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(validExtDataEntity.getBillPkId());
                IndexModelMetaDesigner.create(dynamic).delete();
            } catch (Exception ex) {
                LogFactory.getLog(IndexModelDeleteOp.class).error("[faf]op delete index model", ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }
}
