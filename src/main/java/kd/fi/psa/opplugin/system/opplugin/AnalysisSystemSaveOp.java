/*
 * Saves one analysis system at a time, either building it from a template or presetting default
 * dimensions and measures for a new record. onAddValidators attaches AnalysisSystemSaveValidator.
 * beforeExecuteOperationTransaction rejects batches and creates the InteractionContext that
 * afterExecuteOperationTransaction later writes into. beginOperationTransaction does the data work
 * inside the transaction. The option variables bytemplate and exlImport, read as strings that
 * default to "false", choose the path.
 */
package kd.fi.psa.opplugin.system.opplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.common.base.helper.FAFAnasystemSettingHelper;
import kd.fi.psa.common.base.helper.FAFSaveServiceHelper;
import kd.fi.psa.opplugin.system.validate.AnalysisSystemSaveValidator;

/**
 * 分析体系保存操作插件
 */
public class AnalysisSystemSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(AnalysisSystemSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        AnalysisSystemSaveValidator validator = new AnalysisSystemSaveValidator();
        // The validator is given the entity name of the bill being saved.
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Zero entities or several entities both cancel the whole operation with a single message.
        if (dataEntities.length != 1) {
            e.setCancelMessage(ResManager.loadKDString("分析体系不支持批量保存。", "FAFAnalysisSystemSaveOp_0",
                    "fi-psa-opplugin", new Object[0]));
            e.setCancel(true);
        } else {
            // 设置结果显示
            getOperationResult().setInteractionContext(new InteractionContext());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // With bytemplate "true", the template is imported into this record. A KDBizException
            // is logged, the operation is marked cancelled, and the exception is rethrown so the
            // save fails.
            String byTemplate = this.getOption().getVariableValue("bytemplate", "false");
            // 使用模板新建数据
            if ("true".equals(byTemplate)) {
                try {
                    // 将模板数据导入到模型中
                    FAFSaveServiceHelper.newFrameworkByTemplate(dataEntity, "defaulttempalte");
                } catch (KDBizException ex) {
                    logger.error("[faf]op,system", ex);
                    e.setCancelOperation(true);
                    throw ex;
                }
            } else {
                // Without a template, defaults are preset only when exlImport is exactly "false"
                // and the record was not loaded from the database. Re-saving an existing system
                // presets nothing.
                String isImport = this.getOption().getVariableValue("exlImport", "false");
                if ("false".equals(isImport)) {
                    boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
                    // 仅新建的分析体系预置默认维度和度量
                    if (!fromDatabase) {
                        FAFAnasystemSettingHelper.presetDefaultDimAndMeasureUnderCurrentAnaSystem((Long) dataEntity.getPkValue());
                    }
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String byTemplate = this.getOption().getVariableValue("bytemplate", "false");
            // 使用模板新建数据
            if ("true".equals(byTemplate)) {
                // 通知前端创建物理表
                Map<String, String> cusP =
                        this.getOperationResult().getInteractionContext().getCustShowParameter();
                // This relies on the InteractionContext created in
                // beforeExecuteOperationTransaction. The front end receives the flag and the saved
                // system's primary key as a string.
                cusP.put("createTabelFlag", "true");
                cusP.put("systemId", String.valueOf(dataEntity.getPkValue()));
            }

        }
    }

}
