/*
 * Presets what every new analysis system starts with: the org, period and account dimensions
 * (base data of bos_org, bd_period and psa_account) and a default amount measure, all marked
 * isdefault so that they cannot be deleted.
 */
package kd.fi.psa.common.base.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;

public class FAFAnasystemSettingHelper {

    /** Stores the preset dimensions and measure under the analysis system systemId. */
    public static void presetDefaultDimAndMeasureUnderCurrentAnaSystem(Long systemId) {
        DynamicObject system = BusinessDataServiceHelper.newDynamicObject("psa_anasystem");
        system.set("id", systemId);
        SaveServiceHelper.save(new DynamicObject[]{
                presetDimension(system, "org", "组织", "bos_org"),
                presetDimension(system, "period", "期间", "bd_period"),
                presetDimension(system, "account", "科目", "psa_account")});
        DynamicObject measure = preset("psa_measure", system, "amount", "金额");
        measure.set("measuretype", "1");
        measure.set("precision", 2);
        SaveServiceHelper.save(new DynamicObject[]{measure});
    }

    /** A base data dimension over sourceEntity, shown in models by its number and name. */
    private static DynamicObject presetDimension(DynamicObject system, String number, String name, String sourceEntity) {
        DynamicObject dimension = preset("psa_dimension", system, number, name);
        dimension.set("dimensiontype", FAFDimensionTypeEnum.DATABASE.getCode());
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        source.set("id", sourceEntity);
        source.set("number", sourceEntity);
        dimension.set("dimensionsource", source);
        for (String field : new String[]{"number", "name"}) {
            dimension.getDynamicObjectCollection("dimensionentryentity").addNew().set("fieldnumber", field);
        }
        return dimension;
    }

    private static DynamicObject preset(String entity, DynamicObject system, String number, String name) {
        DynamicObject preset = BusinessDataServiceHelper.newDynamicObject(entity);
        preset.set("number", number);
        preset.set("name", name);
        preset.set("system", system);
        preset.set("isdefault", Boolean.TRUE);
        return preset;
    }
}
