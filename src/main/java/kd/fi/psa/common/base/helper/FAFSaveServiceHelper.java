/*
 * Builds an analysis system from a template: the template system's dimensions and measures are
 * copied into the system, references between them pointing at the copies.
 */
package kd.fi.psa.common.base.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FAFSaveServiceHelper {

    /**
     * Copies the dimensions and measures of the analysis system numbered templateNumber into
     * system; with no such template a KDBizException is thrown.
     */
    public static void newFrameworkByTemplate(DynamicObject system, String templateNumber) {
        DynamicObject template = QueryServiceHelper.queryOne("psa_anasystem", "id",
                new QFilter("number", "=", templateNumber).toArray());
        if (template == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("模板体系“%s”不存在。",
                    "FAFSaveServiceHelper_0", "fi-psa-common"), templateNumber));
        }
        // Copies get their ids first, so that every reference to a template object can be
        // pointed at its copy, the template system itself included.
        Map<Object, DynamicObject> copies = new HashMap<>();
        copies.put(template.get("id"), system);
        Map<String, DynamicObject[]> sources = new LinkedHashMap<>();
        for (String entity : new String[]{"psa_dimension", "psa_measure"}) {
            DynamicObject[] objs = QueryServiceHelper.query(entity, "id", new QFilter("system", "=", template.get("id")).toArray())
                    .stream().map(row -> BusinessDataServiceHelper.loadSingle(row.get("id"), entity)).toArray(DynamicObject[]::new);
            long[] ids = DB.genGlobalLongIds(objs.length);
            for (int i = 0; i < objs.length; i++) {
                DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entity);
                copy.set("id", ids[i]);
                copies.put(objs[i].getPkValue(), copy);
            }
            sources.put(entity, objs);
        }
        sources.values().forEach(objs -> SaveServiceHelper.save(Arrays.stream(objs)
                .map(src -> copyInto(src, copies.get(src.getPkValue()), copies)).toArray(DynamicObject[]::new)));
    }

    /** Copies every value but the id of src, entry rows included, into target and returns it. */
    private static DynamicObject copyInto(DynamicObject src, DynamicObject target, Map<Object, DynamicObject> copies) {
        for (IDataEntityProperty property : src.getDynamicObjectType().getProperties()) {
            if ("id".equals(property.getName())) {
                continue;
            }
            Object value = src.get(property);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(property.getName());
                ((DynamicObjectCollection) value).forEach(row -> copyInto(row, rows.addNew(), copies));
            } else {
                DynamicObject copy = value instanceof DynamicObject ? copies.get(((DynamicObject) value).getPkValue()) : null;
                target.set(property.getName(), copy == null ? value : copy);
            }
        }
        return target;
    }
}
