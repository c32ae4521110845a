/*
 * Checks the save rules of AgentIndexSaveOp for agent indexes by running the save operation on
 * in-memory records and matching the error text it returns. seed() rebuilds the shared records
 * before every test: an analysis system, org, period, material and customer dimensions, a material
 * member, scene A, index I1 over an analysis model and index I2 over an index model. agent() and
 * multiAgent() build agents that pass. Each test then breaks chosen rows and asserts on the
 * messages, or on fields the save cleared or filled. run() sends any number of agents through one
 * save, so rules that span a batch can be seen.
 */
package kd.fi.psa.opplugin.fas;

import static kd.fi.psa.opplugin.IndexTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class AgentIndexSaveOpTest {
	/**
	 * Reassigned by seed() before each test; tests use them to build rows and expected clashes.
	 */
	DynamicObject sys, org, per, mat, cus, i1, i2, sceneA, member;

	@BeforeEach
	void seed() {
		// The store is emptied first, so number and name uniqueness checks and budget lookups see
		// only the records seeded for this test.
		InMemoryStore.clear();
		sys = save(obj("psa_anasystem", "number", "S"));
		org = dim("org", "1", "bos_org");
		per = dim("per", "1", "bd_period");
		mat = dim("mat", "1", "bd_material");
		cus = dim("cus", "1", "bd_customer");
		member = save(obj("bd_material", "number", "M1"));
		sceneA = save(obj("psa_analysisscene", "number", "A"));
		DynamicObject model = obj("psa_analysismodel");
		// In I1's analysis model org and period carry necessity 1 and 2 and material has none, so
		// material is I1's only optional dimension.
		row(model, "dimension_entry", "dimension", org, "necessity_dim", "1");
		row(model, "dimension_entry", "dimension", per, "necessity_dim", "2");
		row(model, "dimension_entry", "dimension", mat);
		i1 = save(obj("psa_fasindex", "number", "I1", "system", sys, "modeltype", "0", "model", save(model), "unitcategory", "1"));
		DynamicObject im = obj("psa_indexmodel");
		// I2 uses the index-model entry names (dimensionentry, necessity) and has customer as its
		// optional dimension, so I1 rejects customer and I2 rejects material.
		row(im, "dimensionentry", "dimension", org, "necessity", "1");
		row(im, "dimensionentry", "dimension", per, "necessity", "2");
		row(im, "dimensionentry", "dimension", cus);
		i2 = save(obj("psa_fasindex", "number", "I2", "system", sys, "modeltype", "1", "getvmodel", save(im), "unitcategory", "1"));
	}

	/** A valid single-index agent: six preset derived rows (4 to 6 system-calculated), org, period and material rows. */
	DynamicObject agent(String number, String name) {
		// Single-index mode ("mulaspect" false) with I1 as the index; the first test expects the
		// save to drop the indexentry row naming I2.
		DynamicObject a = obj("psa_agentindex", "number", number, "name", new OrmLocaleValue(name), "anasystem", sys, "mulaspect", false, "fasindex", i1);
		row(a, "indexentry", "index_fasindex", i2);
		// Rows t = 1 to 3 fetch with type "1" from I1, with comparison type t. Rows 4 to 6 use
		// fetch type "2" and have no source index. Numbers and names are the agent's own plus t,
		// e.g. "A1" to "A6", which the duplicate-code case later collides with.
		for (int t = 1; t <= 6; t++) {
			row(a, "entryentity", "deriveindex", number + t, "deriveindexname", name + t, "derive_indextype", "" + t, "derive_preset", true,
					"derive_fetchtype", t > 3 ? "2" : "1", "derive_fasindex", t > 3 ? null : i1, "comparisontype", "" + t);
		}
		row(a, "dimentry", "dimension", org, "dimnesstype", "1");
		row(a, "dimentry", "dimension", per, "dimnesstype", "2");
		// The default member value is the member's primary key as text; in dimensionRowRules the
		// value "999" is rejected as an incorrect member.
		row(a, "dimentry", "dimension", mat, "dimtotalvalue", member.getPkValue().toString());
		return a;
	}

	static OperationResult run(DynamicObject... agents) {
		// Runs one save of all the given agents with the AgentIndexSaveOp plug-in and no operate
		// option.
		return OperationServiceHelper.executeOperate("save", "psa_agentindex", agents, null, new AgentIndexSaveOp());
	}

	@Test
	void savesValidAgentIndexAndClearsUnusedFields() {
		DynamicObject a = agent("A", "N");
		OperationResult r = run(a);
		// The concatenated errors and message show the reasons if the save fails unexpectedly.
		assertTrue(r.isSuccess(), errors(r) + r.getMessage());
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(a.getPkValue(), "psa_agentindex");
		// After a single-index agent is saved, the stored index entry is empty, derived row 4 (the
		// first system-calculated row) gets chart unit "7", and row 1 gets none.
		assertNull(stored.get("indexentry"));
		assertEquals("7", stored.getDynamicObjectCollection("entryentity").get(3).getString("derive_chartunit"));
		assertNull(stored.getDynamicObjectCollection("entryentity").get(0).get("derive_chartunit"));
		// its own stored number and names do not clash on a re-save
		assertTrue(run(BusinessDataServiceHelper.loadSingle(a.getPkValue(), "psa_agentindex")).isSuccess());
		// number clash with the store, name clash, and a number repeated inside the batch
		assertTrue(errors(run(agent("A", "X"))).contains("“编码”值“A”已存在"));
		// Reusing the name "N" under a new number is reported as a name clash with the stored
		// agent.
		assertTrue(errors(run(agent("B", "N"))).contains("“名称”值“N”已存在"));
		// Two new agents share the number "C" inside one batch; the batch fails, and exactly one
		// duplicate-number message is produced for the pair.
		OperationResult batch = run(agent("C", "C"), agent("C", "D"));
		assertFalse(batch.isSuccess());
		assertEquals("“编码”值“C”已存在，请输入其他值。", errors(batch));
		// a budget setting that uses the material dimension keeps it in the rows
		save(obj("psa_indexbudget", "index", stored, "dimensionids_tag", "[" + mat.getPkValue() + "]"));
		stored.getDynamicObjectCollection("dimentry").remove(2);
		assertTrue(errors(run(stored)).contains("维度预算设置"));
	}

	@Test
	void derivedRowRules() {
		DynamicObject a = agent("A", "N");
		// Extra derived rows 7 to 12 each break one rule. Row 7 is preset without a type, and row
		// 8 is non-preset but system-calculated. Row 9 has fetch type "1" without a source, and
		// row 10 repeats I1 with comparison type "1" like row 1. Row 11 reuses number "A1" from
		// row 1, and row 12 has a source but no value type.
		row(a, "entryentity", "deriveindex", "X7", "deriveindexname", "X7", "derive_preset", true);
		row(a, "entryentity", "deriveindex", "X8", "deriveindexname", "X8", "derive_fetchtype", "2");
		row(a, "entryentity", "deriveindex", "X9", "deriveindexname", "X9", "derive_fetchtype", "1");
		row(a, "entryentity", "deriveindex", "X10", "deriveindexname", "X10", "derive_fetchtype", "1", "derive_fasindex", i1, "comparisontype", "1");
		row(a, "entryentity", "deriveindex", "A1", "deriveindexname", "X11", "derive_fetchtype", "1", "derive_fasindex", i2, "comparisontype", "1");
		row(a, "entryentity", "deriveindex", "X12", "deriveindexname", "X12", "derive_fetchtype", "1", "derive_fasindex", i2);
		String e = errors(run(a));
		assertTrue(e.contains("第7行：衍生指标类型没有值，应该不是系统预置"), e);
		assertTrue(e.contains("第8行：非系统预置的衍生指标，不支持取数方式为“系统计算”"), e);
		assertTrue(e.contains("第9行：衍生指标来源列未填写"), e);
		assertTrue(e.contains("第10行：衍生指标值类型重复"), e);
		assertTrue(e.contains("第11行：衍生指标编码重复"), e);
		assertTrue(e.contains("第12行：衍生指标值类型列未填写"), e);
		// All six preset types are still present, so the message about the six kinds does not
		// appear.
		assertFalse(e.contains("六种"), e);
		// In b, row 2 repeats type "1" and row 3 has a type while not preset; with type "2" gone,
		// the six-kinds message appears.
		DynamicObject b = agent("B", "B");
		set(b.getDynamicObjectCollection("entryentity").get(1), "derive_indextype", "1");
		set(b.getDynamicObjectCollection("entryentity").get(2), "derive_preset", false);
		e = errors(run(b));
		assertTrue(e.contains("第2行：衍生指标类型重复") && e.contains("第3行：衍生指标类型有值，应该为系统预置") && e.contains("六种"), e);
	}

	@Test
	void dimensionRowRules() {
		DynamicObject a = agent("A", "N");
		// The rows are rebuilt so that each breaks chosen rules. Row 1 is customer marked as the
		// org necessity, with a total description set. Row 2 is a second org, row 3 is material
		// marked as period, and row 4 repeats material. Row 5 is blank, and row 6 is period with
		// member "999".
		a.getDynamicObjectCollection("dimentry").clear();
		row(a, "dimentry", "dimension", cus, "dimnesstype", "1", "dimtotaldesc", "all");
		row(a, "dimentry", "dimension", org, "dimnesstype", "1");
		row(a, "dimentry", "dimension", mat, "dimnesstype", "2");
		row(a, "dimentry", "dimension", mat);
		row(a, "dimentry");
		row(a, "dimentry", "dimension", per, "dimtotalvalue", "999");
		String e = errors(run(a));
		for (String s : new String[]{"第1行：指标必要维度“组织”对应的维度所绑定的维度来源需是业务单元", "不支持设置“默认成员值”", "第2行：分录中只能有1个指标必要维度“组织”",
				"第3行：指标必要维度“时间/期间”", "第4行：维度重复", "第5行：维度列未填写", "第6行：默认成员值不正确", "第1行：维度不在指标的可选维度范围内",
				"第1行：维度与指标的必要维度不一致", "第3行：维度与指标的必要维度不一致"}) {
			assertTrue(e.contains(s), s + " in " + e);
		}
		// Each row reports only its own faults. Row 2 (the real org) matches I1's necessity. Row 6
		// errs only on its member. Row 4 is a duplicate, but material is within I1's range.
		assertFalse(e.contains("第2行：维度与") || e.contains("第6行：维度") || e.contains("第4行：维度不在"), e);
		DynamicObject b = agent("B", "B");
		// Removing the row at index 1 drops period, so the final message is the rule that exactly
		// one period necessity dimension is needed.
		b.getDynamicObjectCollection("dimentry").remove(1);
		assertTrue(errors(run(b)).endsWith("维度分录需要有1个指标必要维度“时间/期间”。"));
	}

	@Test
	void multiAspectRules() {
		DynamicObject a = agent("A", "N");
		set(a, "mulaspect", true);
		// In multi-aspect mode the index entry starts with I2 from agent(), which has no scene, so
		// its aspect is missing. I1 in scene A follows twice, giving a duplicate at row 3, and row
		// 4 is blank.
		row(a, "indexentry", "index_fasindex", i1).getDynamicObjectCollection("index_analysisscene").addNew().set("fbasedataid", sceneA);
		row(a, "indexentry", "index_fasindex", i1).getDynamicObjectCollection("index_analysisscene").addNew().set("fbasedataid", sceneA);
		row(a, "indexentry");
		DynamicObject derived = a.getDynamicObjectCollection("entryentity").get(0);
		// The sub rows of derived row 1 pair I1 and I2 with the same scene A and value type "1",
		// and are reported as a repeated aspect. Derived row 2 has no sub rows and is reported as
		// empty.
		row(derived, "deriveindexsubentry", "subderive_fasindex", i1, "sub_comparisontype", "1").getDynamicObjectCollection("subderive_analysisscene").addNew().set("fbasedataid", sceneA);
		row(derived, "deriveindexsubentry", "subderive_fasindex", i2, "sub_comparisontype", "1").getDynamicObjectCollection("subderive_analysisscene").addNew().set("fbasedataid", sceneA);
		String e = errors(run(a));
		for (String s : new String[]{"指标分录中第1行：指标口径列未填写", "指标分录中第3行：指标重复", "指标分录中第4行：指标列未填写", "衍生指标分录中第1行：衍生指标-多口径子分录中指标口径重复",
				"衍生指标分录中第2行：衍生指标-多口径子分录不能为空", "维度分录中第3行：维度不在指标的可选维度范围内"}) {
			assertTrue(e.contains(s), s + " in " + e);
		}
		// The org and period rows pass the range check; material in row 3 fails because I2, also
		// in the index entry, does not offer it.
		assertFalse(e.contains("第1行：维度不在") || e.contains("第2行：维度不在"), e);
		// The multi-aspect save clears the single-index fields on the object it was given, not
		// only in the store.
		assertNull(a.get("fasindex"));
		assertNull(derived.get("derive_fasindex"));
	}

	/** A valid multi-aspect agent: index I1 in scene A, and derived rows 1 to 3 from I1 in scene A with value type = row. */
	DynamicObject multiAgent(String number, String name) {
		// The preset rows from agent() stay, but only rows 1 to 3 get a sub row from I1 in scene
		// A, with value type t.
		DynamicObject a = set(agent(number, name), "mulaspect", true);
		a.getDynamicObjectCollection("indexentry").clear();
		row(a, "indexentry", "index_fasindex", i1).getDynamicObjectCollection("index_analysisscene").addNew().set("fbasedataid", sceneA);
		for (int t = 1; t <= 3; t++) {
			row(a.getDynamicObjectCollection("entryentity").get(t - 1), "deriveindexsubentry", "subderive_fasindex", i1, "sub_comparisontype", "" + t)
					.getDynamicObjectCollection("subderive_analysisscene").addNew().set("fbasedataid", sceneA);
		}
		return a;
	}

	@Test
	void multiAspectValueTypesRepeatOnlyWithinOneAgent() {
		// Two agents whose rows reuse value types 1 to 3 save together, so value types need to be
		// unique only inside one agent.
		OperationResult r = run(multiAgent("F", "F"), multiAgent("G", "G"));
		assertTrue(r.isSuccess(), errors(r) + r.getMessage());
		DynamicObject h = multiAgent("H", "H");
		set(h.getDynamicObjectCollection("entryentity").get(1).getDynamicObjectCollection("deriveindexsubentry").get(0), "sub_comparisontype", "1");
		// Giving row 2's sub row value type "1", like row 1, yields exactly this one message.
		assertEquals("衍生指标分录中第2行：衍生指标-多口径子分录中衍生指标值类型重复，请修改。", errors(run(h)));
	}
}
