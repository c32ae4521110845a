/*
 * Rejects a save when the same index appears in more than one row of the index entry. validate
 * passes every data entity to validateEntity, which remembers each index id it has seen and
 * reports every later row that repeats one.
 */
package kd.fi.psa.opplugin.analysis.op;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 角色指标库保存校验
 **/
public class RoleIndexLibSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        try {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                validateEntity(dataEntity);
            }
        } catch (Exception e) {
            // Business exceptions pass through unchanged so their own message reaches the user;
            // any other exception is wrapped, with its message, in a localised unknown-error text.
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            }
            String errorMessage = String.format(ResManager.loadKDString("出现未知异常：%s", "RoleIndexLibSaveValidator_0", "fi-psa-opplugin", new Object[0]), e.getMessage());
            throw new KDBizException(e, new ErrorCode("", errorMessage));
        }
    }

    private void validateEntity(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection agentIndexEntryCol = (DynamicObjectCollection) dataEntity.getValue("indexentry");
        Set<Long> agentIndexIds = new HashSet<>(agentIndexEntryCol.size());
        //校验指标是否重复
        for (int i = 0; i < agentIndexEntryCol.size(); i++) {
            // Rows are reported 1-based, so the third row (i = 2) is shown as row 3.
            int rowIndex = i + 1;
            DynamicObject agentIndexEntryDy = agentIndexEntryCol.get(i);
            DynamicObject agentIndexDy = (DynamicObject) agentIndexEntryDy.get("agentindex");
            // Rows with no index chosen are skipped, so several empty rows never count as
            // duplicates.
            if (agentIndexDy != null) {
                Long agentIndexId = agentIndexDy.getLong("id");
                // Only the second and later occurrences are flagged: ids 5, 7, 5 give one error,
                // for row 3, and each repeated row adds its own message to the same entity.
                if (agentIndexIds.contains(agentIndexId)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标分录中第%d行：指标重复，请修改。", "RoleIndexLibSaveValidator_1", "fi-psa-opplugin", new Object[0]), rowIndex));
                } else {
                    agentIndexIds.add(agentIndexId);
                }
            }
        }
    }
}
