/*
 * Tests the analysis model save, validation and delete plug-ins against the in-memory store and
 * the physical model tables on the "fas" and "fas_ck" routes. Saves are checked for keeping table
 * t_<number> in line with the dimension and measure rows and for the _bak copy. They are also
 * checked for the LOCK_SAVE_MODEL lock, which a DataSyncModel from BusinessDynamicObjectFactory
 * can try and release. The validator test expects the full ordered list of messages for a model
 * that breaks many rules, and delete must drop the tables on both routes and the record.
 */
package kd.fi.psa.opplugin.system.opplugin;

import static kd.fi.psa.common.base.bservice.lock.ModelLockType.LOCK_SAVE_MODEL;
import static kd.fi.psa.opplugin.system.ModelFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;

class AnalysisModelOpTest {

    /**
     * The route of the model tables and their _bak copies.
     */
    private static final DBRoute FAS = DBRoute.of("fas");

    @BeforeEach
    void clear() {
        InMemoryStore.clear();
    }

    private static List<DynamicObject> required() {
        // Org, period and account dimensions of type "1" with groups, in that order, so they get
        // necessity 1, 2 and 3; the list is a mutable copy.
        return new ArrayList<>(List.of(dim("org", "bos_org", "1", false), dim("period", "bd_period", "1", false),
                dim("account", "psa_account", "1", false)));
    }

    private static OperationResult save(DynamicObject model) {
        return run("save", "psa_analysismodel", new AnalysisModelSaveOp(), model);
    }

    @Test
    void saveKeepsTheTableInLineWithTheFieldsUnderTheSaveLock() throws Exception {
        DynamicObject model = model("m1", required(), measure("amount"));
        assertTrue(save(model).isSuccess());
        // The query fails if any named column is missing, so it proves the table has f_id, one
        // column per dimension and measure number, and f_count.
        DB.query(FAS, "select f_id, f_org, f_period, f_account, f_amount, f_count from t_m1", rs -> null);
        // an empty table is made again at once, without a _bak copy
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", measure("qty"));
        // Adding qty while t_m1 is empty recreates the table directly, leaving no t_m1_bak.
        assertTrue(save(model).isSuccess());
        assertFalse(hasTable("fas", "t_m1_bak"));
        // With a row in place, removing qty forces a rebuild that copies the data. The row comes
        // back with amount 5 at scale 10 and count 3, and t_m1_bak now exists.
        DB.execute(FAS, "insert into t_m1 (f_id, f_org, f_amount, f_qty, f_count) values (1, 2, 5, 6, 3)");
        model.getDynamicObjectCollection("measure_entry").remove(1);
        assertTrue(save(model).isSuccess());
        assertEquals("1 2 5.0000000000 3", DB.query(FAS, "select f_id, f_org, f_amount, f_count from t_m1",
                rs -> rs.next() ? rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getBigDecimal(3) + " " + rs.getLong(4) : ""));
        assertTrue(hasTable("fas", "t_m1_bak"));
        // the recycle check task frees the lock once both tables hold the same f_count sum
        DataSyncModel syncModel = BusinessDynamicObjectFactory.createDataSyncModel(model);
        // tryLock throws KDBizException while the lock is held, so it is retried up to 200 times,
        // 20 ms apart (about 4 s), until the lock is freed.
        for (int i = 0; ; i++) {
            try {
                syncModel.tryLock(LOCK_SAVE_MODEL);
                break;
            } catch (KDBizException ex) {
                assertTrue(i < 200);
                Thread.sleep(20);
            }
        }
        // While the test holds the lock, a save fails with a message naming the model m1; unLock
        // then frees the lock.
        OperationResult held = save(model);
        assertFalse(held.isSuccess());
        assertTrue(held.getMessage().contains("m1"), held.getMessage());
        syncModel.unLock(LOCK_SAVE_MODEL);
    }

    @Test
    void storedDuplicateNumbersFailTheTransaction() {
        DynamicObject q = measure("q");
        // The model holds a copy of q, loaded while its number is still "q".
        DynamicObject model = model("m2", required(), measure("amount"), BusinessDataServiceHelper.loadSingle(q.getPkValue(), "psa_measure"));
        // Renaming the stored q to "amount" leaves two stored measures numbered "amount", and the
        // save transaction rejects this.
        q.set("number", "amount");
        SaveServiceHelper.save(new DynamicObject[]{q});
        assertEquals("度量编号为“amount”的数据已存在。", save(model).getMessage());
        // The failed transaction stores neither the model nor its table.
        assertNull(BusinessDataServiceHelper.loadSingle(model.getPkValue(), "psa_analysismodel"));
        assertFalse(hasTable("fas", "t_m2"));
        // the failed transaction released the save lock
        DataSyncModel syncModel = BusinessDynamicObjectFactory.createDataSyncModel(model);
        // tryLock would throw if the failed save had kept the lock.
        syncModel.tryLock(LOCK_SAVE_MODEL);
        syncModel.unLock(LOCK_SAVE_MODEL);
    }

    @Test
    void validatorReportsEveryBrokenRule() {
        // The dimension rows are 1 org bound to bd_period, 2 date of type "4", 3 acc of type "4"
        // without a group, 4 "amount" bound to bos_org, and 5 org again. The measures are amount,
        // then calc, whose aggr and other are missing from the entries, then calc2 of type "2"
        // with neither set.
        DynamicObject org = dim("org", "bd_period", "1", false);
        DynamicObject calc = measure("calc", "measuretype", "2", "measure", measure("other"), "dimension", dim("aggr", "x", "3", false));
        DynamicObject model = model("m3", List.of(org, dim("date", "x", "4", false), dim("acc", "psa_account", "4", true),
                dim("amount", "bos_org", "1", false), org), measure("amount"), calc, measure("calc2", "measuretype", "2"));
        // Database type "1" is the one the messages call ClickHouse, where a time-type period
        // dimension is refused.
        model.set("databasetype", "1");
        // A blank field on row 4 triggers the field message.
        model.getDynamicObjectCollection("dimension_entry").get(3).set("field_number_tag", " ");
        // The list is compared in order, which fixes the validator's order of checks. The order is
        // org source, account type, duplicates, the two measure rows, account type field,
        // dimension/measure name clash, ClickHouse period, then field.
        assertEquals(List.of("维度分录第1行：模型必要维度“组织”对应的维度所绑定的维度来源必须是业务单元，请重新选择。",
                "必要维度“会计科目”的维度类型不能为“时间维度”。", "维度分录中不允许存在重复的数据。",
                "第2行度量分录：请将该计算型度量中的聚合维度和计算度量添加到维度分录和度量分录中。",
                "第3行度量分录：计算型维度的聚合维度和计算度量不能为空。",
                "第3行维度分录：模型必要维度“会计科目”对应的维度必须设置类型字段为“科目表”。",
                "维度“amount”不允许在同一分析模型的维度和度量中同时存在，请重新选择。",
                "“数据库类型”为 ClickHouse库时，模型必要维度“时间/期间”的维度类型不支持时间类型。",
                "维度分录，第4行请选择字段。"), errors(save(model)));
        // a lone bd_period row without group, as the time/period dimension
        DynamicObject periodOnly = model("m4", List.of(dim("period", "bd_period", "1", true)));
        // Only a period necessity is given, so org and account are reported missing, and the
        // period without a group needs the period-type field.
        periodOnly.getDynamicObjectCollection("dimension_entry").get(0).set("necessity_dim", "2");
        assertEquals(List.of("请在维度分录中选择模型必要维度“组织”。", "请在维度分录中选择模型必要维度“会计科目”。",
                "第1行维度分录：模型必要维度“时间/期间”对应的维度必须设置类型字段为“期间类型”。"), errors(save(periodOnly)));
    }

    @Test
    void deleteDropsTheModelTablesOfBothDatabases() {
        DynamicObject model = model("m5", required());
        SaveServiceHelper.save(new DynamicObject[]{model});
        // Creates t_m5 and t_m5_bak on fas and t_m5 on fas_ck directly, without any model save.
        for (String table : new String[]{"fas/t_m5", "fas/t_m5_bak", "fas_ck/t_m5"}) {
            DB.execute(DBRoute.of(table.split("/")[0]), "create table " + table.split("/")[1] + " (f_id bigint)");
        }
        assertTrue(run("delete", "psa_analysismodel", new AnalysisModelDeleteOp(), model).isSuccess());
        // The delete dropped all three tables and the record.
        assertFalse(hasTable("fas", "t_m5") || hasTable("fas", "t_m5_bak") || hasTable("fas_ck", "t_m5"));
        assertNull(BusinessDataServiceHelper.loadSingle(model.getPkValue(), "psa_analysismodel"));
    }
}
