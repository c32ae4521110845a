/*
 * Checks that saving a role index library through RoleIndexLibSaveOp passes while its entry rows
 * hold distinct indexes or none, and fails once a row repeats an index.
 */
package kd.fi.psa.opplugin.analysis.op;

import static kd.fi.psa.opplugin.IndexTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class RoleIndexLibSaveOpTest {

	@Test
	void repeatedIndexRowIsRefusedAndEmptyRowsPass() {
		InMemoryStore.clear();
		DynamicObject lib = obj("psa_roleindexlib");
		// Ids 5 and 7 give two distinct indexes, and the two zeros give rows with no index, so
		// empty rows are not counted as repeats.
		for (long id : new long[]{5, 7, 0, 0}) {
			row(lib, "indexentry", "agentindex", id == 0 ? null : obj("psa_agentindex", "id", id));
		}
		DynamicObject[] libs = {lib};
		assertTrue(OperationServiceHelper.executeOperate("save", "psa_roleindexlib", libs, null, new RoleIndexLibSaveOp()).isSuccess());
		assertNotNull(BusinessDataServiceHelper.loadSingle(lib.getPkValue(), "psa_roleindexlib"));
		// Giving the fourth row index 5, which the first row already holds, makes the second save
		// fail with a message naming row 4.
		lib.getDynamicObjectCollection("indexentry").get(3).set("agentindex", obj("psa_agentindex", "id", 5L));
		OperationResult r = OperationServiceHelper.executeOperate("save", "psa_roleindexlib", libs, null, new RoleIndexLibSaveOp());
		assertFalse(r.isSuccess());
		assertEquals("指标分录中第4行：指标重复，请修改。", errors(r));
	}
}
