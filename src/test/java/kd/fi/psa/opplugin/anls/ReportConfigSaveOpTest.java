/*
 * Runs save plugins on single records through run, which saves each record under its own entity
 * name. CommonConfigSaveOrUpdateOp must keep each config type on one record.
 * JointQueryConfigSaveOp needs a data source, an account and a template, and refuses a second
 * mapping of the same data source and account. The store is cleared before each test, so records
 * from one test cannot clash with the other's.
 */
package kd.fi.psa.opplugin.anls;

import static kd.fi.psa.opplugin.IndexTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.psa.opplugin.anls.jointquery.JointQueryConfigSaveOp;

class ReportConfigSaveOpTest {

	@BeforeEach
	void clear() {
		InMemoryStore.clear();
	}

	private static OperationResult run(AbstractOperationServicePlugIn op, DynamicObject o) {
		return OperationServiceHelper.executeOperate("save", o.getDataEntityType().getName(), new DynamicObject[]{o}, null, op);
	}

	@Test
	void configTypeIsHeldByOneRecord() {
		DynamicObject a = save(obj("psa_commonconfig", "type", "A"));
		DynamicObject b = save(obj("psa_commonconfig", "type", "B"));
		assertEquals("type repeat", errors(run(new CommonConfigSaveOrUpdateOp(), obj("psa_commonconfig", "type", "A"))));
		// Changing stored record B to type A clashes with record A, while resaving A itself
		// passes, so a record is not counted against its own type.
		assertEquals("type repeat", errors(run(new CommonConfigSaveOrUpdateOp(), set(b, "type", "A"))));
		assertTrue(run(new CommonConfigSaveOrUpdateOp(), BusinessDataServiceHelper.loadSingle(a.getPkValue(), "psa_commonconfig")).isSuccess());
		assertTrue(run(new CommonConfigSaveOrUpdateOp(), obj("psa_commonconfig", "type", "C")).isSuccess());
	}

	@Test
	void jointQueryNeedsAllFieldsAndANewPair() {
		DynamicObject ds = obj("psa_datasource", "id", 1L), acct = obj("psa_account", "id", 2L), tpl = obj("psa_reporttemplate", "id", 3L);
		DynamicObject cfg = obj("psa_jointqueryconfig", "datasource", ds, "account", acct);
		assertEquals("数据源、科目、报表模板不可为空。", errors(run(new JointQueryConfigSaveOp(), cfg)));
		assertTrue(run(new JointQueryConfigSaveOp(), set(cfg, "template", tpl)).isSuccess());
		assertEquals("数据源与科目组合已存在映射关系，请检查修改。",
				errors(run(new JointQueryConfigSaveOp(), obj("psa_jointqueryconfig", "datasource", ds, "account", acct, "template", tpl))));
		// The same data source and template with another account form a new pair, so this save
		// passes.
		assertTrue(run(new JointQueryConfigSaveOp(), obj("psa_jointqueryconfig", "datasource", ds, "account", obj("psa_account", "id", 4L), "template", tpl)).isSuccess());
	}
}
