/*
 * Deletes dimension records with DimensionDeleteValidator attached. When the delete transaction
 * ends, it removes the EPM dimension mappings of every deleted dimension in one call.
 */
package kd.fi.psa.opplugin.system.opplugin;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.handle.DataImportFactoryBuilder;
import kd.fi.psa.opplugin.system.validate.DimensionDeleteValidator;

/**
 * 删除维度操作插件
 */
public class DimensionDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        DimensionDeleteValidator validator = new DimensionDeleteValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Primary keys are cast to Long and collected into a set, so each dimension id is passed
        // once.
        Set<Long> ids = Arrays.stream(dataEntities)
                .map(dynamicObject -> (Long) dynamicObject.getPkValue())
                .collect(Collectors.toSet());
        DataImportFactoryBuilder.deleteDimensionMapping(OlapFromServiceEnum.EPM, ids);
    }
}
