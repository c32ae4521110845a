/*
 * Tests DataServiceSaveOp on a data service over an analysis model (datasource "0") and over an
 * index (datasource "1"). Each test seeds two dimensions, org and period, of type "3". Records of
 * model entities m1 and m2 are saved directly, as the data that the checks read to convert each
 * field from originaldatatype to datatype. A conversion failure names the field by its display
 * name in upper case, as "AMT" for amt.
 */
package kd.fi.psa.opplugin.dataservice;

import static kd.fi.psa.opplugin.IndexTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class DataServiceSaveOpTest {

	private DynamicObject org, period;

	@BeforeEach
	void seed() {
		InMemoryStore.clear();
		org = save(obj("psa_dimension", "number", "org", "name", "Org", "dimensiontype", "3"));
		period = save(obj("psa_dimension", "number", "period", "name", "Period", "dimensiontype", "3"));
	}

	private static OperationResult run(String key, DynamicObject ds) {
		return OperationServiceHelper.executeOperate(key, "psa_dataservice", new DynamicObject[]{ds}, null, new DataServiceSaveOp());
	}

	@Test
	void analysisModelEntriesThenValuesMustConvert() {
		DynamicObject am = obj("psa_analysismodel", "entitynumber", "m1");
		row(am, "dimension_entry", "dimension", org);
		save(am);
		// 12.5 converts to a number but "x" does not, so the amt field fails conversion once the
		// syntax is fixed.
		save(obj("m1", "org", "A", "amt", "12.5"));
		save(obj("m1", "org", "B", "amt", "x"));
		DynamicObject ds = obj("psa_dataservice", "datasource", "0", "analysismodel", am);
		row(ds, "entry_field", "fieldname", "amt", "displayname", "amt", "datatype", "number", "originaldatatype", "string");
		// A field row with a display name and no field name, a group with no aggregate type and a
		// sort with no direction together give one syntax message for all three tabs.
		DynamicObject bad = row(ds, "entry_field", "displayname", "x");
		DynamicObject group = row(ds, "entry_group", "groupfield", "org", "effect", "1");
		DynamicObject sort = row(ds, "entry_sort", "sortfield", "org");
		assertEquals("查询条件“字段”、“分组”、“排序”页签语法有误，请修改。", errors(run("save", ds)));
		set(bad, "displayname", null);
		set(group, "aggregatetype", "sum");
		set(sort, "sort", "asc");
		assertEquals("保存失败，“AMT”字段的数据类型转换失败，请修改数据类型。", errors(run("save", ds)));
		// The datasearch operation refuses the same conversion failure with its own wording, while
		// submit passes.
		assertEquals("数据查询失败，“AMT”字段的数据类型转换失败，请修改数据类型。", errors(run("datasearch", ds)));
		assertTrue(run("submit", ds).isSuccess());
		// Limiting org to A leaves only the record whose amt, 12.5, converts, so save passes.
		row(ds, "entry_filter", "dimension", org, "comparetype", "in", "valueids_tag", "[\"A\"]");
		assertTrue(run("save", ds).isSuccess());
		// stored date values convert to datetime and date
		save(obj("m1", "org", "A", "day", new java.sql.Timestamp(1500L), "dt", new java.sql.Date(0L)));
		row(ds, "entry_field", "fieldname", "day", "displayname", "day", "datatype", "datetime", "originaldatatype", "date");
		row(ds, "entry_field", "fieldname", "dt", "displayname", "dt", "datatype", "date", "originaldatatype", "datetime");
		assertTrue(run("save", ds).isSuccess());
	}

	@Test
	void indexReadsItsModelWithinTheDimensionSettings() {
		DynamicObject im = obj("psa_indexmodel", "entitynumber", "m2");
		row(im, "dimensionentry", "dimension", org, "fieldnumber", "f_org");
		// Only the period row is given necessity "2"; the org row has none.
		row(im, "dimensionentry", "dimension", period, "fieldnumber", "f_per", "necessity", "2");
		save(im);
		// An index of model type "1" reading model m2, with aggregate measure amt.
		DynamicObject idx = save(obj("psa_fasindex", "modeltype", "1", "getvmodel", im, "aggmeasure", save(obj("psa_measure", "number", "amt"))));
		save(obj("m2", "f_org", "A", "f_per", "P1", "amt", 1));
		save(obj("m2", "f_org", "B", "f_per", "2024-01-31 00:00:00", "amt", 2));
		// Comparison types are set and necessityperiod is the period dimension, so the save
		// requires a filter on period.
		DynamicObject ds = obj("psa_dataservice", "datasource", "1", "fasindex", idx, "comparisontypes", "01", "necessityperiod", period);
		row(ds, "entry_field", "fieldname", "f_per", "fieldnumber", "period", "displayname", "per", "datatype", "date", "originaldatatype", "string");
		DynamicObject filter = row(ds, "entry_filter", "dimension", save(obj("psa_dimension", "name", "Acct")), "comparetype", "in");
		OperationResult r = run("save", ds);
		assertFalse(r.isSuccess());
		// A filter dimension the index model lacks stops the save with a result message naming it,
		// Acct.
		assertEquals("指标不包含过滤条件中的维度“Acct”。", r.getMessage());
		set(filter, "dimension", org);
		// With org filtered, the period is still unlimited and "P1" fails date conversion, so both
		// messages appear.
		assertEquals("计算同比/环比时，必须限定“Period”的值。|保存失败，“PER”字段的数据类型转换失败，请修改数据类型。", errors(run("save", ds)));
		row(ds, "entry_filter", "dimension", period, "comparetype", "in", "valueids_tag", "[\"2024-01-31 00:00:00\"]");
		// Limiting period to the date text leaves record B, whose f_per converts to a date, so
		// both checks pass.
		assertTrue(run("save", ds).isSuccess());
	}
}
