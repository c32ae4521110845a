/*
 * Tests the operation plug-ins for indexes, index models and index model schemas by running them
 * through executeOperate on the in-memory store. Index saves are checked for the fields required
 * by category, data source and aggregate, and index deletes for references from agent indexes.
 * Index model saves and deletes are also checked against the physical table on the "fas" route,
 * read back through information_schema by columns(). They are also checked against the model save
 * lock, which must be free after a successful save and after a failed one.
 */
package kd.fi.psa.opplugin.index;

import static kd.fi.psa.opplugin.IndexTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.psa.business.base.bservice.lock.IndexModelLockType;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.common.base.fas.FAFIndexConstants;

class IndexOpsTest {
	/**
	 * The route on which index model tables are created, altered and dropped.
	 */
	static final DBRoute FAS = DBRoute.of("fas");

	@BeforeEach
	void clear() {
		InMemoryStore.clear();
	}

	static OperationResult run(String op, String entity, AbstractOperationServicePlugIn plugIn, DynamicObject... objs) {
		return OperationServiceHelper.executeOperate(op, entity, objs, null, plugIn);
	}

	static Set<String> columns(String table) {
		// Table and column names are compared lower-cased. A missing table yields an empty set,
		// which the tests use to show that a table was dropped or never made.
		return DB.query(FAS, "select lower(column_name) from information_schema.columns where lower(table_name) = ?", new Object[]{table}, rs -> {
			Set<String> names = new HashSet<>();
			while (rs.next()) {
				names.add(rs.getString(1));
			}
			return names;
		});
	}

	/** The errors of saving an index of these fields; data source "0" on a model with aggregate "count" unless given. */
	static String indexErrors(Object... kv) {
		// The base index has data source "0", a blank analysis model and aggregate "count", and it
		// passes; each case overrides fields through the key/value pairs.
		DynamicObject index = obj("psa_fasindex", "modeltype", "0", "model", obj("psa_analysismodel"), "aggregate", "count");
		return errors(run("save", "psa_fasindex", new IndexSaveOp(), set(index, kv)));
	}

	@Test
	void indexSaveStoresEmptyPrecisionAndChecksFieldsByCategory() {
		// A category "1" index over an index model, with aggregate "list" and a Qing index number,
		// passes all field checks.
		DynamicObject index = obj("psa_fasindex", "number", "I", "category", "1", "modeltype", "1", "getvmodel", obj("psa_indexmodel"), "aggregate", "list", "qingindexnumberv", "Q");
		assertTrue(run("save", "psa_fasindex", new IndexSaveOp(), index).isSuccess());
		// The stored record holds EMPTY_PRECISION while the in-memory object keeps a null
		// precision, so the value is written only to the stored copy.
		assertEquals(FAFIndexConstants.EMPTY_PRECISION, BusinessDataServiceHelper.loadSingle(index.getPkValue(), "psa_fasindex").get("precision"));
		assertNull(index.get("precision"));
		// A one-element collection holding the index, used as the value of the formula arguments.
		DynamicObjectCollection args = new MulBasedataDynamicObjectCollection(index.getDynamicObjectType());
		args.add(index);
		// Each case is the expected message fragment followed by field/value pairs, and "" means
		// no error. For category "2", a formula alone lacks its arguments. Adding arguments lacks
		// the unit type, unit type "1" then needs a currency, and unit type "3" needs none.
		Object[][] cases = {
			{"计算公式或公式参数为空", "category", "2", "indexformula", "a+b"},
			{"单位类型为空", "category", "2", "indexformulaargs", args, "indexformula", "a+b"},
			{"币种为空", "category", "2", "indexformulaargs", args, "indexformula", "a+b", "unitcategory", "1"},
			{"", "category", "2", "indexformulaargs", args, "indexformula", "a+b", "unitcategory", "3"},
			{"聚合方式或数据来源为空", "aggregate", null},
			{"分析模型为空", "model", null},
			{"取值模型为空", "modeltype", "1"},
			{"", "modeltype", "1", "getvmodel", index},
			{"轻建模指标编码为空", "aggregate", "list"},
			{"聚合对象为空", "aggregate", "sum"},
			{"聚合对象为度量时，度量为空", "aggregate", "sum", "aggregateobject", "A"},
			{"聚合对象为公式时，公式为空", "aggregate", "sum", "aggregateobject", "B"},
			{"", "aggregate", "sum", "aggregateobject", "A", "aggmeasure", index}};
		for (Object[] c : cases) {
			// Drops the first element, so only the field/value pairs reach indexErrors.
			String e = indexErrors(Arrays.copyOfRange(c, 1, c.length));
			assertTrue(c[0].equals("") ? e.isEmpty() : e.contains((String) c[0]), c[0] + " / " + e);
		}
	}

	@Test
	void referencedIndexIsNotDeleted() {
		DynamicObject used = save(obj("psa_fasindex", "number", "I1", "name", "Used"));
		DynamicObject free = save(obj("psa_fasindex", "number", "I2", "name", "Free"));
		// An agent index referencing I1 makes it used; I2 has no reference.
		save(obj("psa_agentindex", "fasindex", used));
		// Both are deleted in one call: only the referenced one is refused, with its name and
		// number, while the other is deleted.
		OperationResult r = run("delete", "psa_fasindex", new IndexDeleteOp(), used, free);
		assertEquals("指标 “Used”（I1）已被引用，不能删除。", errors(r));
		assertNotNull(BusinessDataServiceHelper.loadSingle(used.getPkValue(), "psa_fasindex"));
		assertNull(BusinessDataServiceHelper.loadSingle(free.getPkValue(), "psa_fasindex"));
	}

	@Test
	void indexModelSaveMakesAndChangesItsTableUnderTheLockAndDeleteDropsIt() {
		// dim() takes the number, type and source; day has type "4" and no source.
		DynamicObject org = dim("org", "1", "bos_org"), per = dim("per", "1", "bd_period"), mat = dim("mat", "1", "bd_material"), day = dim("day", "4", null);
		DynamicObject model = obj("psa_indexmodel", "number", "IM", "entitynumber", "psa_im1");
		row(model, "dimensionentry", "dimension", org, "necessity", "1", "fieldnumber", "org");
		row(model, "dimensionentry", "dimension", per, "necessity", "2", "fieldnumber", "period");
		row(model, "dimensionentry", "dimension", mat, "fieldnumber", "material");
		assertTrue(run("save", "psa_indexmodel", new IndexModelSaveOp(), model).isSuccess());
		// The columns are f_id plus f_ and each dimension number, not the row's fieldnumber: the
		// row with fieldnumber "period" still gives f_per.
		assertEquals(Set.of("f_id", "f_org", "f_per", "f_mat"), columns("t_psa_im1"));
		// A row in the table shows that a later change of columns keeps the data.
		DB.execute(FAS, "insert into t_psa_im1 (f_id, f_mat) values (1, 2)");
		model.getDynamicObjectCollection("dimensionentry").remove(2);
		row(model, "dimensionentry", "dimension", day);
		// held is a second holder of the model's save lock; while it holds the lock, the save
		// fails with the in-use message.
		IndexModelBusinessDynamic held = IndexModelBusinessDynamic.create(model);
		held.tryLock(IndexModelLockType.LOCK_SAVE_MODEL);
		assertTrue(run("save", "psa_indexmodel", new IndexModelSaveOp(), model).getMessage().contains("正在被其他操作使用"));
		held.unLock();
		assertTrue(run("save", "psa_indexmodel", new IndexModelSaveOp(), model).isSuccess());
		// Material's column is dropped and day's is added, while the count still shows the one
		// row.
		assertEquals(Set.of("f_id", "f_org", "f_per", "f_day"), columns("t_psa_im1"));
		assertEquals(1L, (long) DB.query(FAS, "select count(*) from t_psa_im1", rs -> rs.next() ? rs.getLong(1) : 0));
		// the lock was released after the save, and after a save whose transaction failed
		held.tryLock(IndexModelLockType.LOCK_SAVE_MODEL);
		held.unLock();
		// A second plug-in that throws at the end of the transaction makes the save fail; the
		// tryLock that follows shows the lock was released on failure too.
		AbstractOperationServicePlugIn failing = new AbstractOperationServicePlugIn() {
			@Override
			public void endOperationTransaction(EndOperationTransactionArgs e) {
				throw new KDBizException("failed");
			}
		};
		assertFalse(OperationServiceHelper.executeOperate("save", "psa_indexmodel", new DynamicObject[]{model}, null, new IndexModelSaveOp(), failing).isSuccess());
		held.tryLock(IndexModelLockType.LOCK_SAVE_MODEL);
		held.unLock();
		// Deleting the model drops its table and its record.
		assertTrue(run("delete", "psa_indexmodel", new IndexModelDeleteOp(), model).isSuccess());
		assertTrue(columns("t_psa_im1").isEmpty());
		assertNull(BusinessDataServiceHelper.loadSingle(model.getPkValue(), "psa_indexmodel"));
	}

	@Test
	void indexModelDimensionRowRules() {
		// Dimension types: org "1" from bos_org, mat "2" from bd_material, and per "4" with no
		// source.
		DynamicObject org = dim("org", "1", "bos_org"), mat = dim("mat", "2", "bd_material"), per = dim("per", "4", null);
		DynamicObject model = obj("psa_indexmodel", "entitynumber", "psa_im2");
		// Row 1 marks material as the org necessity, row 2 marks org as the period necessity, and
		// row 3 repeats material. Only rows 1 and 3 lack a field number, so only they get the
		// field message, and row 2 is never named.
		row(model, "dimensionentry", "dimension", mat, "necessity", "1");
		row(model, "dimensionentry", "dimension", org, "necessity", "2", "fieldnumber", "org");
		row(model, "dimensionentry", "dimension", mat);
		String e = errors(run("save", "psa_indexmodel", new IndexModelSaveOp(), model));
		assertTrue(e.contains("业务单元") && e.contains("“时间/期间”对应的维度所绑定的维度不合法") && e.contains("第1行请选择字段") && e.contains("第3行请选择字段"), e);
		assertFalse(e.contains("第2行"), e);
		DynamicObject swapped = obj("psa_indexmodel", "entitynumber", "psa_im3");
		row(swapped, "dimensionentry", "dimension", per, "necessity", "2");
		row(swapped, "dimensionentry", "dimension", org, "necessity", "1", "fieldnumber", "org");
		// Putting period with necessity "2" before org with necessity "1" gives this same message
		// twice.
		assertEquals("dimension entry set erro.|dimension entry set erro.", errors(run("save", "psa_indexmodel", new IndexModelSaveOp(), swapped)));
		// A save of two models at once is refused as a whole, with a result message rather than
		// row errors.
		assertEquals("not support save multi object.", run("save", "psa_indexmodel", new IndexModelSaveOp(), model, swapped).getMessage());
		// None of the refused saves made a table.
		assertTrue(columns("t_psa_im2").isEmpty() && columns("t_psa_im3").isEmpty());
	}

	@Test
	void indexModelSchemaSaves() {
		DynamicObject schema = obj("psa_indexmodelschema", "number", "S");
		// A schema with only a number saves and is stored.
		assertTrue(run("save", "psa_indexmodelschema", new IndexModelSchemaSaveOp(), schema).isSuccess());
		assertNotNull(BusinessDataServiceHelper.loadSingle(schema.getPkValue(), "psa_indexmodelschema"));
	}
}
