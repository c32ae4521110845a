/*
 * Reads analysis models (psa_analysismodel).
 */
package kd.fi.psa.common.base.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.common.base.enums.ImportSystemSourceTypeEnum;

public class FAFAnalysisModelHelper {

    public static DynamicObject loadAnalysisModel(Object modelId) {
        return BusinessDataServiceHelper.loadSingle(modelId, "psa_analysismodel");
    }

    /**
     * The system and the model id that the model's dimensions, then its measures, were imported
     * from: those of the first imported one; null when none was imported.
     */
    public static Tuple<ImportSystemSourceTypeEnum, Long> getModelSystemSourceInfo(long modelId) {
        DynamicObject model = loadAnalysisModel(modelId);
        for (String item : new String[]{"dimension", "measure"}) {
            Set<Object> ids = model.getDynamicObjectCollection(item + "_entry").stream()
                    .map(row -> row.get(item + "_id")).collect(Collectors.toSet());
            for (DynamicObject source : QueryServiceHelper.query("psa_" + item, "importsource,importmodel",
                    new QFilter("id", "in", ids).toArray())) {
                ImportSystemSourceTypeEnum system = ImportSystemSourceTypeEnum.getEnum(source.getString("importsource"));
                if (system != null) {
                    return Tuple.create(system, source.getLong("importmodel"));
                }
            }
        }
        return null;
    }
}
