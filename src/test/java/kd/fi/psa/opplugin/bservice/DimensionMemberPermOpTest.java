/*
 * Tests the save and enable plugins of dimension member permission schemes. scheme builds an
 * unsaved scheme of a system with one permission object row per id, named "N" plus the id, and run
 * executes an operation key on the schemes. The cases count conflicts against enabled schemes of
 * the same system that share a permission object, and list each one as the other scheme's number
 * with the object name. The store is cleared before each test.
 */
package kd.fi.psa.opplugin.bservice;

import static kd.fi.psa.opplugin.IndexTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class DimensionMemberPermOpTest {

	/**
	 * Shared analysis system with id 1, used by every scheme of the tests except S3.
	 */
	private final DynamicObject sys = obj("psa_anasystem", "id", 1L);

	@BeforeEach
	void clear() {
		InMemoryStore.clear();
	}

	private static DynamicObject scheme(String number, DynamicObject system, String enable, String... objIds) {
		DynamicObject s = obj("psa_dimmemberperm", "number", number, "system", system, "enable", enable);
		for (String id : objIds) {
			row(s, "permobjectentity", "permobjectid", id, "objectname", "N" + id);
		}
		return s;
	}

	private static OperationResult run(String key, AbstractOperationServicePlugIn op, DynamicObject... schemes) {
		return OperationServiceHelper.executeOperate(key, "psa_dimmemberperm", schemes, null, op);
	}

	@Test
	void saveChecksRowsAndConflictsWithEnabledSchemesOfTheSystem() {
		DynamicObject s1 = save(scheme("S1", sys, "1", "u1", "u2"));
		save(scheme("S2", sys, "0", "u3"));
		save(scheme("S3", obj("psa_anasystem", "id", 2L), "1", "u4"));
		// Of S4's objects, u2 is also in enabled S1 of the same system, u3 is in disabled S2 and
		// u4 is in S3 of system 2; only u2 is reported.
		DynamicObject s = scheme("S4", sys, "0", "u2", "u3", "u4");
		DynamicObject r1 = row(s, "memberscopeentity", "datapermtype", "1");
		DynamicObject r2 = row(s, "memberscopeentity", "datapermtype", "2", "permissiontype", "1");
		// Row 1 has a data permission type but no permission type, and row 2 has a permission type
		// but no member scope; both row errors come before the conflict list.
		assertEquals("“维度成员范围”第1行，授权方式不能为空。|“维度成员范围”第2行，授权方式有值时，成员范围必填。"
				+ "|不允许保存，本方案以下主体与其他方案存在冲突：|方案编号：S1：Nu2", errors(run("save", new DimensionMemberPermSaveOp(), s)));
		set(r1, "permissiontype", "1", "datascopev_tag", "[1]");
		set(r2, "datascopev_tag", "[2]");
		// Removing the u2 row leaves no object shared with an enabled scheme of the system.
		s.getDynamicObjectCollection("permobjectentity").remove(0);
		assertTrue(run("save", new DimensionMemberPermSaveOp(), s).isSuccess());
		// A stored scheme does not conflict with itself.
		assertTrue(run("save", new DimensionMemberPermSaveOp(), s1).isSuccess());
		// Two schemes in one save are refused as a batch, with the message on the result rather
		// than in validation errors.
		assertEquals("不支持批量操作，请重新选择数据。", run("save", new DimensionMemberPermSaveOp(), s, s1).getMessage());

		// A conflict that arises after validation is caught inside the transaction.
		DynamicObject late = scheme("S5", sys, "0", "u7");
		AbstractOperationServicePlugIn concurrent = new AbstractOperationServicePlugIn() {
			@Override
			public void beginOperationTransaction(BeginOperationTransactionArgs e) {
				// Runs before DimensionMemberPermSaveOp's transaction work, after S5 has passed
				// validation, storing enabled S6 with the same object u7.
				save(scheme("S6", sys, "1", "u7"));
			}
		};
		OperationResult r = OperationServiceHelper.executeOperate("save", "psa_dimmemberperm", new DynamicObject[]{late}, null, concurrent, new DimensionMemberPermSaveOp());
		assertFalse(r.isSuccess());
		assertEquals("不允许保存，本方案与其他方案存在冲突。", r.getMessage());
		// The refused save leaves S5 unstored.
		assertNull(BusinessDataServiceHelper.loadSingle(late.getPkValue(), "psa_dimmemberperm"));
	}

	@Test
	void enableRefusesConflictsWithEnableWordingAndEnables() {
		save(scheme("S1", sys, "1", "u1"));
		DynamicObject s = save(scheme("S2", sys, "0", "u1"));
		// The same conflict check on enable uses enable wording.
		assertEquals("不允许启用，本方案以下主体与其他方案存在冲突：|方案编号：S1：Nu1", errors(run("enable", new DimensionMemberPermEnableOp(), s)));
		s.getDynamicObjectCollection("permobjectentity").get(0).set("permobjectid", "u9");
		assertTrue(run("enable", new DimensionMemberPermEnableOp(), s).isSuccess());
		// Once the shared object is changed to u9, enable stores the flag as "1".
		assertEquals("1", BusinessDataServiceHelper.loadSingle(s.getPkValue(), "psa_dimmemberperm").getString("enable"));
	}
}
