/*
 * Validates each dimension data package on save and records every failing rule as an error on that
 * package. For a stored dimension that is referenced, it first compares the stored copy with the
 * incoming one: fields through the first valid overload and entry rows through the second. It
 * stops at the first such failure. It then checks, for new and stored dimensions alike, the base
 * data source, the number against measures of the same system, the type field's group and the
 * entries each dimension type requires.
 */
package kd.fi.psa.opplugin.system.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.RequiredValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;

/**
 * 数据保存校验
 */
public class DimensionSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        //循环validator提供的数据包
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateEntry(dataEntity);
        }
    }

    /**
     * 分录级校验
     */
    private void validateEntry(ExtendedDataEntity dataEntity) {
        final DynamicObject newEntity = dataEntity.getDataEntity();
        Long pkvalue = (Long) dataEntity.getBillPkId();
        // A positive primary key means the record is already stored; new records skip straight to
        // the checks shared by all saves.
        if (pkvalue > 0
                && BaseDataRefrenceHelper.isRefrenced(getEntityKey(), pkvalue)) {
            List<String> excludeFields = new ArrayList<>(2);
            final List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs(getEntityKey(), pkvalue);
            // When the sole reference comes from psa_measure, the group may change. References
            // [psa_measure] exclude group, while [psa_measure, any other] keep it locked.
            if (!CollectionUtils.isEmpty(allRefs)
                    && allRefs.size() == 1
                    && "psa_measure".equals(allRefs.get(0).getRefEntityKey())) {
                excludeFields.add("group");
            }
            // The stored copy is loaded with the incoming object's own type, so both sides expose
            // the same properties to compare.
            final DynamicObject oldEntity = BusinessDataServiceHelper.loadSingle(pkvalue, dataEntity.getDataEntity().getDynamicObjectType());
            boolean valid = valid(oldEntity, newEntity, excludeFields);
            if (!valid) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("维度已被引用，不能修改基本信息。",
                        "FAFDimensionSaveValidator_0", "fi-psa-opplugin"));
                // Returning here skips the remaining checks, so a locked field change yields this
                // single message.
                return;
            }

            // The type comes from the stored copy; dimensiontype is in the locked set, so reaching
            // this line means it matches the incoming type.
            final String oldDimensionType = oldEntity.getString("dimensiontype");

            if (FAFDimensionTypeEnum.DATABASE.eqScene(oldDimensionType)
                    || FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(oldDimensionType)) {
                final DynamicObjectCollection oldentry = oldEntity.getDynamicObjectCollection("dimensionentryentity");
                final DynamicObjectCollection entry = newEntity.getDynamicObjectCollection("dimensionentryentity");
                // The second valid overload lets display rows be added but not removed, matched by
                // fieldnumber.
                boolean validentry = valid(oldentry, entry);

                if (!validentry) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当前维度已被引用，分析模型显示字段允许新增，不允许删除。",
                            "FAFDimensionSaveValidator_1", "fi-psa-opplugin"));
                    return;
                }
            }
        }

        // From here on the checks apply to every save, new or stored, and each failure adds an
        // error without stopping.
        String dimensionType = (String) dataEntity.getValue("dimensiontype");
        // 验证如果维度类型为基础资料，对应的基础资料必须存在name属性
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)) {
            DynamicObject baseData = (DynamicObject) dataEntity.getValue("dimensionsource");
            // The source's id string is used as an entity key for the metadata lookup. A missing
            // source also fails, and the property must be named exactly name.
            if (baseData == null || EntityMetadataCache.getDataEntityType(baseData.getString("id")).getProperties().stream().map(IMetadata::getName).noneMatch(propName -> "name".equals(propName))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该基础资料没有name属性，暂不支持配置对应的维度。",
                        "FAFDimensionSaveValidator_3", "fi-psa-opplugin"));
            }
        }

        Object dimensionNumber = dataEntity.getValue("number");
        DynamicObject system = (DynamicObject) dataEntity.getValue("system");
        // The number is looked up among psa_measure records of the same system, so a dimension
        // cannot reuse a measure's number there.
        QFilter qFilter = new QFilter("number", "=", dimensionNumber);
        qFilter.and("system", "=", system.getPkValue());
        boolean numberExists = QueryServiceHelper.exists("psa_measure", new QFilter[]{qFilter});
        if (numberExists) {
            String message = ResManager.loadKDString("“编号”已存在。",
                    "FAFDimensionSaveValidator_4", "fi-psa-opplugin");
            this.addErrorMessage(dataEntity, message);
        }

        String value = (String) dataEntity.getValue("typefield");
        if (StringUtils.isNotEmpty(value)) {
            Long group = (Long) dataEntity.getValue("group_id");
            // A filled typefield needs a group; both null and 0 count as empty.
            if (group == null || group.longValue() == 0L) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“字段值”。",
                        "FAFDimensionSaveValidator_5", "fi-psa-opplugin"));
            }
        }

        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)
                || FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensionType)) {
            final DynamicObjectCollection entryEntity = dataEntity.getDataEntity().getDynamicObjectCollection("dimensionentryentity");
            // Base data and assistant data dimensions need at least one display row; other types
            // skip this rule.
            if (entryEntity.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“分析模型显示字段”。",
                        "FAFDimensionSaveValidator_6", "fi-psa-opplugin"));
            }
        } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensionType)) {
            // Enum-type dimensions reuse the platform's RequiredValidator on entryentityenums, run
            // on this package alone.
            final EntryProp property = (EntryProp) newEntity.getDynamicObjectType().getProperty("entryentityenums");
            RequiredValidator validator = new RequiredValidator(property, property.getName(), property.getDisplayName().toString(), property.getValueComparator());

            List<Map<String, Object>> validationMeta = new ArrayList<>();
            // The context carries an empty validation metadata list and the operation key save,
            // built only for this one-off run.
            ValidateContext validateContext = new ValidateContext(validationMeta, newEntity.getDataEntityType().getName(), "save", null);
            validator.setValidateContext(validateContext);
            validator.setDataEntities(new ExtendedDataEntity[]{dataEntity});

            validator.validate();

            ValidateResult validateResult = validator.getValidateResult();
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                this.addErrorMessage(dataEntity, info.getMessage());
            }
        }
    }

    /**
     * Only property names in this set are compared when a referenced dimension is saved, so other
     * fields may change freely. Names are stored in lowercase to match the lowercased property
     * names.
     */
    private static final Set<String> fields = new HashSet<>();

    static {
        fields.add("number");
        fields.add("system");
        fields.add("dimensiontype");
        fields.add("isdefault");
        fields.add("dimensionsource");
        fields.add("assistantsource");
        fields.add("grouptype");
        fields.add("group");
    }

    /**
     * Walks the stored object's properties and returns false at the first compared one whose value
     * differs. Excluded names, names outside fields and entry properties are skipped; entries are
     * judged by the collection overload instead.
     */
    private boolean valid(DynamicObject oldDyn, DynamicObject dyn, List<String> excludeFields) {
        DataEntityPropertyCollection properties = oldDyn.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName().toLowerCase();
            if ((!CollectionUtils.isEmpty(excludeFields) && excludeFields.contains(propertyName))
                    || !fields.contains(propertyName)
                    || (property instanceof EntryProp)) {
                continue;
            }
            boolean equals;
            // Multilingual text is compared through getString rather than through the raw stored
            // value.
            if (property instanceof MuliLangTextProp){
                equals = Objects.equals(oldDyn.getString(property), dyn.getString(property));
            }else {
                equals = myEquals(oldDyn.get(property), dyn.get(property));
            }

            if (!equals) {
                return false;
            }
        }
        return true;
    }

    /**
     * Treats null and the empty string as the same value: old "" with new null is equal, old A
     * with new null is not, and old null with new B is not.
     */
    private boolean myEquals(Object oldValue, Object newValue){
        if (!"".equals(oldValue) && oldValue!=null){
            return Objects.equals(oldValue, newValue);
        }else {
            return "".equals(newValue) || newValue==null;
        }
    }

    private boolean valid(DynamicObjectCollection oldcoll, DynamicObjectCollection ncoll) {
        // A new collection with fewer rows than the old one fails before any row is examined.
        if (oldcoll.size() > ncoll.size()) {
            return false;
        } else {
            // Any tracked deleted row fails, even if a row with the same fieldnumber was added
            // back.
            final List<DynamicObject> deleteRows = ncoll.getDeleteRows();
            if (deleteRows.size() > 0) {
                return false;
            }
            // Example: old rows a, b with new rows a, b, c pass, while new rows a, c, d fail
            // because b is gone.
            Set<String> collect = ncoll.stream().map(dynamicObject -> dynamicObject.getString("fieldnumber")).collect(Collectors.toSet());
            for (DynamicObject o : oldcoll) {
                if (!collect.contains(o.getString("fieldnumber"))) {
                    return false;
                }
            }
        }
        return true;
    }

}
