/*
 * Prepares the save operation of a data service by loading the fields it needs from the header and
 * from the field, grouping, filter and sort entries. It then attaches the data service save
 * validator under the operated entity's key.
 */
package kd.fi.psa.opplugin.dataservice;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 数据服务保存插件
 *
 */
public class DataServiceSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The header source and comparison settings are loaded here, along with both the number
        // and the id of the necessity period, for use during the operation.
        e.getFieldKeys().add("datasource");
        e.getFieldKeys().add("comparisontypes");
        e.getFieldKeys().add("necessityperiod.number");
        e.getFieldKeys().add("necessityperiod.id");
        e.getFieldKeys().add("entry_field.fieldname");
        e.getFieldKeys().add("entry_field.displayname");
        e.getFieldKeys().add("entry_field.fieldnumber");
        e.getFieldKeys().add("entry_field.datatype");
        e.getFieldKeys().add("entry_field.originaldatatype");
        // 取分组依据编码、分组效果
        e.getFieldKeys().add("entry_group.groupfield");
        e.getFieldKeys().add("entry_group.effect");
        e.getFieldKeys().add("entry_group.aggregatetype");
        // 取过滤条件编码
        e.getFieldKeys().add("entry_filter.dimension");
        // 取过滤条件id
        e.getFieldKeys().add("entry_filter.dimension.id");
        e.getFieldKeys().add("entry_filter.comparetype");
        // 取过滤范围文本
        e.getFieldKeys().add("entry_filter.valuetext");
        // 取过滤范围数据
        e.getFieldKeys().add("entry_filter.valueids_tag");
        // 取排序字段
        e.getFieldKeys().add("entry_sort.sortfield");
        // 取排序
        e.getFieldKeys().add("entry_sort.sort");
        // Model and index references are loaded both as objects and by their _id keys, so later
        // code can read either the reference or the bare id.
        e.getFieldKeys().add("indexmodel");
        e.getFieldKeys().add("indexmodel_id");
        e.getFieldKeys().add("analysismodel");
        e.getFieldKeys().add("analysismodel_id");
        e.getFieldKeys().add("fasindex");
        e.getFieldKeys().add("fasindex_id");
        e.getFieldKeys().add("filtercondition_tag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = billEntityType.getName();
        DataServiceSaveValidator validator = new DataServiceSaveValidator();
        // The validator receives the entity name of the operated bill type, in the same way the
        // permission scheme plugins pass it.
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
