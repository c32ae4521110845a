/*
 * An index model (psa_indexmodel) as its designer reads it: its physical table t_<entitynumber>
 * on the default route, with column "f_" + field for "id" and for each dimension row's dimension,
 * and the locks that keep two operations from changing the model at once (held per model id and
 * lock type, across instances).
 */
package kd.fi.psa.business.base.designer.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.bservice.lock.IndexModelLockType;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.base.designer.enums.DataBaseType;

public class IndexModelBusinessDynamic {

    /** The locks held, as model id + "/" + lock type. */
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    private final DynamicObject dynamic;

    /** The lock this instance took. */
    private IndexModelLockType lockType;

    private IndexModelBusinessDynamic(DynamicObject dynamic) {
        this.dynamic = dynamic;
    }

    /** The model as the record given holds it. */
    public static IndexModelBusinessDynamic create(DynamicObject model) {
        return new IndexModelBusinessDynamic(model);
    }

    /** The stored model modelId. */
    public static IndexModelBusinessDynamic create(Object modelId) {
        return new IndexModelBusinessDynamic(BusinessDataServiceHelper.loadSingle(modelId, "psa_indexmodel"));
    }

    public String getTableName() {
        return "t_" + dynamic.getString("entitynumber");
    }

    public DBRoute getDBRoute() {
        return DBRoute.of(DataBaseType.DEFAULT.getDBRoute());
    }

    /** Takes the lock, or throws while the model already holds it. */
    public void tryLock(IndexModelLockType lockType) {
        if (!LOCKS.add(dynamic.getPkValue() + "/" + lockType)) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标模型“%s”正在被其他操作使用，请稍后再试。",
                "IndexModelBusinessDynamic_0", "fi-psa-business"), dynamic.getString("number")));
        }
        this.lockType = lockType;
    }

    /** Frees the lock this instance took. */
    public void unLock() {
        LOCKS.remove(dynamic.getPkValue() + "/" + lockType);
    }

    /**
     * Makes the model table hold one column per field: a missing table is created; an existing one
     * gets the columns of new fields and loses those of fields no longer there, keeping its rows.
     */
    public void saveTableChange() {
        DBRoute route = getDBRoute();
        String table = getTableName();
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("f_id", "BIGINT");
        dynamic.getDynamicObjectCollection("dimensionentry").forEach(row -> {
            Dimension dimension = Dimension.create(row.get("dimension_id"));
            columns.put("f_" + dimension.getDynamic().getString("number").toLowerCase(),
                ModelBusinessDynamic.dimensionColumnType(dimension.getDimensiontype()));
        });
        Set<String> oldColumns = ModelBusinessDynamic.tableColumns(route, table);
        if (oldColumns.isEmpty()) {
            String definitions = columns.entrySet().stream().map(c -> c.getKey() + " " + c.getValue()).collect(Collectors.joining(", "));
            DB.execute(route, "create table " + table + " (" + definitions + ")");
            return;
        }
        columns.forEach((column, type) -> {
            if (!oldColumns.remove(column)) {
                DB.execute(route, "alter table " + table + " add column " + column + " " + type);
            }
        });
        oldColumns.forEach(column -> DB.execute(route, "alter table " + table + " drop column " + column));
    }
}
