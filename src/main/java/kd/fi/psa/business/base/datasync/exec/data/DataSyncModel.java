/*
 * An analysis model as data is synchronized into it: its fields ("id", then the dimensions, then
 * the measures), its org and period dimensions, and the locks that keep two operations from
 * changing the model at once. A lock is held per model id and lock type, across instances.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.algox.XSQLBuilder;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;

public class DataSyncModel {

    /** The locks held, as model id + "/" + lock type. */
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    private final ModelBusinessDynamic modeldesigner;

    public DataSyncModel(ModelBusinessDynamic modeldesigner) {
        this.modeldesigner = modeldesigner;
    }

    public ModelBusinessDynamic getModeldesigner() {
        return modeldesigner;
    }

    public String getEntitynumber() {
        return modeldesigner.getEntitynumber();
    }

    public boolean isCK() {
        return modeldesigner.isCK();
    }

    public List<String> getSelectFieldList() {
        return new ArrayList<>(modeldesigner.getFieldColumnTypes().keySet());
    }

    public String getSelectFields() {
        return String.join(",", getSelectFieldList());
    }

    public String getPeriodNumber() {
        return modeldesigner.getPeriodNumber();
    }

    /** The stored psa_dimension of the organization row. */
    public DynamicObject getOrgField() {
        return modeldesigner.getOrgField().getDynamic();
    }

    /** The stored psa_dimension of the time/period row. */
    public DynamicObject getPeriodField() {
        return modeldesigner.getPeriodField().getDynamic();
    }

    /** The calculation of the model's measures for the period given (a period or its pk). */
    public DataExecCalculate buildDataExecCalculate(Object periodObj) {
        Map<String, Integer> measurePrecisions = new LinkedHashMap<>();
        for (DynamicObject row : modeldesigner.getMeasureEntry()) {
            DynamicObject measure = row.getDynamicObject("measure");
            measurePrecisions.put(measure.getString("number"), measure.getInt("precision"));
        }
        Object periodId = periodObj instanceof DynamicObject ? ((DynamicObject) periodObj).getPkValue() : periodObj;
        return new DataExecCalculate(getPeriodNumber(), periodId, measurePrecisions);
    }

    /** The insert of rows of the layout given into the model table, on the route of its database. */
    public XSQLBuilder buildXSQLBuilderInsertSum(RowMeta rowMeta) {
        String[] fields = Arrays.stream(rowMeta.getFields()).map(Field::getName).toArray(String[]::new);
        return new XSQLBuilder(modeldesigner.getTableName(), fields, modeldesigner.getDataBaseType().getDBRoute());
    }

    /** Takes the lock, or throws while the model already holds it. */
    public void tryLock(ModelLockType lockType) {
        if (!LOCKS.add(lockKey(lockType))) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”正在被其他操作使用，请稍后再试。",
                    "DataSyncModel_0", "fi-psa-business"), getEntitynumber()));
        }
    }

    public void unLock(ModelLockType lockType) {
        LOCKS.remove(lockKey(lockType));
    }

    private String lockKey(ModelLockType lockType) {
        return modeldesigner.getId() + "/" + lockType;
    }
}
