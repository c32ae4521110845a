/*
 * Tests the save and delete plugins of supplementary data on model psa_m, which has org and period
 * dimensions and an amount measure of precision 2. Detail rows are psa_m_d records, and summary
 * rows are held in table t_psa_m, read on route fas, or on fas_ck for databasetype 1. Each test
 * starts from an empty store holding an org and two periods. makeModel must run before ckSave or
 * delete, because both read the model field. delete passes the model id and each row's position in
 * the operation option.
 */
package kd.fi.psa.opplugin.bind;

import static kd.fi.psa.opplugin.system.ModelFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;

class SupplementaryDataOpTest {

    /**
     * Reset by clear before each test; model is set only by makeModel.
     */
    private DynamicObject org, p1, p2, model;

    @BeforeEach
    void clear() {
        InMemoryStore.clear();
        org = rec("bos_org", "number", "o");
        p1 = rec("psa_analysisperiod", "number", "p1");
        p2 = rec("psa_analysisperiod", "number", "p2");
    }

    /** A stored model psa_m of the database type, with its table made unless noTable. */
    private void makeModel(String dbType, boolean noTable) {
        model = model("psa_m", List.of(dim("org", "bos_org", "1", false), dim("period", "psa_analysisperiod", "1", false)),
                measure("amount", "precision", 2));
        model.set("databasetype", dbType);
        store(model);
        if (!noTable) {
            // saveTableChange makes the model table; with noTable the table is missing, so a
            // ClickHouse save's summary insert fails.
            ModelBusinessDynamic.create(model).saveTableChange();
        }
    }

    private DynamicObject detail(DynamicObject period, String amount, long createtime, Object... more) {
        // Each detail row defaults to summary 7, data status 0 and the test org in the given
        // period; more overrides any field as name and value pairs.
        DynamicObject row = rec("psa_m_d", "org", org, "period", period, "amount", new BigDecimal(amount),
                "createtime", new Date(createtime), "summaryid", 7L, "datastatus", 0);
        for (int i = 0; i < more.length; i += 2) {
            row.set((String) more[i], more[i + 1]);
        }
        return store(row);
    }

    private static DynamicObject store(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** Saves a record of amount 10.005 in p1 through the ClickHouse save. */
    private DynamicObject ckSave() {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("psa_m_d");
        row.set("org", org);
        row.set("period", p1);
        row.set("amount", new BigDecimal("10.005"));
        assertTrue(run("save", "psa_m_d", new CKSupplementaryDataSaveOp(), row).isSuccess());
        return row;
    }

    /** Deletes the records with the option of the grid: the model and each row's index. */
    private OperationResult delete(AbstractOperationServicePlugIn plugIn, DynamicObject... rows) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("analysismodel", String.valueOf(model.getPkValue()));
        for (int i = 0; i < rows.length; i++) {
            // Maps each row's pk to its 0-based position in rows; a single row at index 0 is
            // reported as row 1 in the messages.
            option.setVariableValue(String.valueOf(rows[i].getPkValue()), String.valueOf(i));
        }
        return OperationServiceHelper.executeOperate("delete", "psa_m_d", rows, option, plugIn);
    }

    private static BigDecimal[] sumAndCount(String route) {
        // Reads the sum of f_amount and the row count of t_psa_m on the route; on an empty table
        // the count is 0 and the sum is null.
        return DB.query(DBRoute.of(route), "select sum(f_amount), count(*) from t_psa_m", rs -> rs.next()
                ? new BigDecimal[]{rs.getBigDecimal(1), rs.getBigDecimal(2)} : null);
    }

    @Test
    void saveStampsTheCreateTime() {
        DynamicObject timed = BusinessDataServiceHelper.newDynamicObject("psa_m_d");
        timed.set("createtime", new Date(5000L));
        DynamicObject untimed = BusinessDataServiceHelper.newDynamicObject("psa_m_d");
        long before = System.currentTimeMillis();
        assertTrue(run("save", "psa_m_d", new SupplementaryDataSaveOp(), timed, untimed).isSuccess());
        // A set createtime becomes the createstamp, so the timed row gets 5000.
        assertEquals(5000L, BusinessDataServiceHelper.loadSingle(timed.getPkValue(), "psa_m_d").getLong("createstamp"));
        // With no createtime, the stamp is taken at save time, at or after before.
        assertTrue(untimed.getLong("createstamp") >= before);
    }

    @Test
    void ckSaveWritesOneRoundedSummaryRowPerRecord() {
        makeModel("1", false);
        DynamicObject row = ckSave();
        Object[] stored = DB.query(DBRoute.of("fas_ck"), "select f_id, f_org, f_period, f_amount, f_createtime, f_count from t_psa_m",
                rs -> rs.next() ? new Object[]{rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getBigDecimal(4), rs.getTimestamp(5), rs.getLong(6)} : null);
        // The summary row gets an id of its own, not the detail record's pk.
        assertNotEquals(row.getPkValue(), stored[0]);
        // 10.005 is stored rounded to the measure's two decimals as 10.01, with the org and period
        // ids copied from the detail.
        assertEquals(List.of(org.getPkValue(), p1.getPkValue(), new BigDecimal("10.01")), List.of(stored[1], stored[2], ((BigDecimal) stored[3]).stripTrailingZeros()));
        assertNotNull(stored[4]);
        assertEquals(1L, stored[5]);
        // a model of the default database gets no summary row
        InMemoryStore.clear();
        makeModel("0", false);
        assertTrue(run("save", "psa_m_d", new CKSupplementaryDataSaveOp(), BusinessDataServiceHelper.newDynamicObject("psa_m_d")).isSuccess());
        // With databasetype 0 nothing is written to t_psa_m on route fas, so the count stays 0.
        assertEquals(0, sumAndCount("fas")[1].intValue());
        // a failed insert (no model table) leaves no record
        InMemoryStore.clear();
        makeModel("1", true);
        DynamicObject failed = BusinessDataServiceHelper.newDynamicObject("psa_m_d");
        assertFalse(run("save", "psa_m_d", new CKSupplementaryDataSaveOp(), failed).isSuccess());
        // The new record whose summary insert failed is not left stored.
        assertNull(BusinessDataServiceHelper.loadSingle(failed.getPkValue(), "psa_m_d"));
        // a failed save of a stored record keeps it
        DynamicObject existing = store(BusinessDataServiceHelper.newDynamicObject("psa_m_d"));
        assertFalse(run("save", "psa_m_d", new CKSupplementaryDataSaveOp(), existing).isSuccess());
        // A record stored before the failed save is still there afterwards.
        assertNotNull(BusinessDataServiceHelper.loadSingle(existing.getPkValue(), "psa_m_d"));
    }

    @Test
    void deleteRefusesUsedRowsAndRecomputesTheSummary() {
        makeModel("0", false);
        // Summary 7 starts at 35, which does not equal the sum of its detail rows, so the final
        // sum shows whether deletes recompute or subtract.
        DB.execute(DBRoute.of("fas"), "insert into t_psa_m (f_id, f_amount, f_count) values (7, 35, 1)");
        DynamicObject kept = detail(p1, "20", 2000L), gone = detail(p1, "10", 1000L);
        DynamicObject processed = detail(p1, "5", 1000L, "summaryid", 8L);
        detail(p1, "1", 3000L, "summaryid", 8L, "datastatus", -1);
        // The bill below lists "66" in its adjust data, so this row of summary 66 counts as used
        // by ADJ-1.
        DynamicObject adjusted = detail(p1, "4", 1000L, "summaryid", 66L);
        rec("pa_dataadjust", "analysismodel", model.getPkValue(), "period", p1.getPkValue(), "billno", "ADJ-1",
                "modifytime", new Date(4000L), "adjustjson_tag", "[{\"data\":[[1,\"66\"]]}]");

        // Rows of p1 and p2 together are refused as a whole, with one message.
        assertEquals(List.of("不可以同时删除多个期间的补录数据。"), errors(delete(new SuppplementaryDataDeleteOp(), gone, detail(p2, "1", 1L, "summaryid", 5L))));
        // the passing rows at indexes 0 and 1 are deleted and the processed one at index 2 moves up to row 1
        DynamicObject gone2 = detail(p1, "0", 1000L);
        OperationResult result = delete(new SuppplementaryDataDeleteOp(), gone, gone2, processed);
        assertEquals(List.of("第1行数据已被处理过，不允许删除，请重新选择。"), errors(result));
        assertNull(BusinessDataServiceHelper.loadSingle(gone.getPkValue(), "psa_m_d"));
        // The sum is 20: summary 7 is recomputed from its remaining row kept, not taken as 35
        // minus 10.
        assertEquals(0, new BigDecimal(20).compareTo(sumAndCount("fas")[0]));
        assertEquals(List.of("第1行数据已被使用，如需删除，请先在数据调整单“ADJ-1”中删除该数据。"), errors(delete(new SuppplementaryDataDeleteOp(), adjusted)));
        // a row with no create time beside a processed row of its summary counts as processed
        assertEquals(List.of("第1行数据已被处理过，不允许删除，请重新选择。"),
                errors(delete(new SuppplementaryDataDeleteOp(), detail(p1, "2", 0L, "summaryid", 8L, "createtime", null))));

        DataSyncModel held = BusinessDynamicObjectFactory.createDataSyncModel((Long) model.getPkValue());
        // While another holder keeps the supplementary delete lock on the model, the delete fails;
        // after unLock the same delete passes.
        held.tryLock(ModelLockType.LOCK_SUPPLEMENTARY_DELETE);
        assertFalse(delete(new SuppplementaryDataDeleteOp(), kept).isSuccess());
        held.unLock(ModelLockType.LOCK_SUPPLEMENTARY_DELETE);
        assertTrue(delete(new SuppplementaryDataDeleteOp(), kept).isSuccess());
        // Deleting kept, the last row of summary 7, recomputes the summary to zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(sumAndCount("fas")[0]));
    }

    @Test
    void deleteChecksEveryRowOfASummaryAgainstTheBills() {
        makeModel("0", false);
        DynamicObject first = detail(p1, "4", 1000L, "summaryid", 66L), second = detail(p1, "3", 1000L, "summaryid", 66L);
        rec("pa_dataadjust", "analysismodel", model.getPkValue(), "period", p1.getPkValue(), "billno", "ADJ-1",
                "modifytime", new Date(4000L), "adjustjson_tag", "[{\"data\":[[1,null],[1,\"66\"]]}]");
        // Both rows of summary 66 are reported, so each row of a summary is checked against the
        // bill, and the null entry beside "66" is passed over.
        assertEquals(List.of("第1行数据已被使用，请先在数据调整单“ADJ-1”中删除该数据。", "第2行数据已被使用，请先在数据调整单“ADJ-1”中删除该数据。"),
                errors(delete(new SuppplementaryDataDeleteOp(), first, second)));
        // A refused row stays stored.
        assertNotNull(BusinessDataServiceHelper.loadSingle(second.getPkValue(), "psa_m_d"));
    }

    @Test
    void ckDeleteOffsetsTheSavedRecord() {
        makeModel("1", false);
        DynamicObject row = ckSave();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(row.getPkValue(), "psa_m_d");
        assertTrue(delete(new CKSuppplementaryDataDeleteOp(), stored).isSuccess());
        assertEquals(0, BigDecimal.ZERO.compareTo(sumAndCount("fas_ck")[0]));
        // Two rows summing to zero show that the delete adds an offsetting summary row instead of
        // removing the saved one.
        assertEquals(2, sumAndCount("fas_ck")[1].intValue());
        assertNull(BusinessDataServiceHelper.loadSingle(row.getPkValue(), "psa_m_d"));
    }
}
