/*
 * Tests the save and delete rules of the analysis-system, dimension and measure operation
 * plug-ins. Each test starts from an empty InMemoryStore. obj() builds objects in memory and rec()
 * also stores them. run() executes a plug-in through OperationServiceHelper, setting at most one
 * option variable to "true", and errors() and q() read back the validation messages and the stored
 * rows of one system.
 */
package kd.fi.psa.opplugin.system.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;

/** Analysis systems, dimensions and measures. */
class SystemSettingOpTest {

    /**
     * Entity names of analysis systems, dimensions and measures.
     */
    private static final String SYS = "psa_anasystem", DIM = "psa_dimension", MEA = "psa_measure";

    @BeforeEach
    void clear() {
        InMemoryStore.clear();
    }

    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static DynamicObject rec(String entity, Object... kv) {
        DynamicObject o = obj(entity, kv);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * var is the one option variable these tests switch on, such as "bytemplate" or "exlImport";
     * null runs the operation with no variables.
     */
    private static OperationResult run(String op, String entity, AbstractOperationServicePlugIn p, String var, DynamicObject... objs) {
        OperateOption option = OperateOption.create();
        if (var != null) {
            option.setVariableValue(var, "true");
        }
        return OperationServiceHelper.executeOperate(op, entity, objs, option, p);
    }

    /**
     * Only validation messages are collected; a failure reported through getMessage(), such as the
     * batch-save refusal, does not appear here.
     */
    private static List<String> errors(OperationResult r) {
        return r.getValidateResult().getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).toList();
    }

    /**
     * Rows of the entity whose "system" reference equals the given primary key, with only the
     * listed fields read.
     */
    private static DynamicObjectCollection q(String entity, String fields, Object system) {
        return QueryServiceHelper.query(entity, fields, new QFilter("system", "=", system).toArray());
    }

    /**
     * A dimension of type "1" whose source is bos_org, with one display-field row "number"; its
     * save passes only once a bos_org record with a name exists (see dimensionSaveRules).
     */
    private static DynamicObject dim(DynamicObject sys, String number) {
        DynamicObject d = obj(DIM, "number", number, "system", sys, "dimensiontype", "1",
                "dimensionsource", obj("bos_entityobject", "id", "bos_org", "number", "bos_org"));
        d.getDynamicObjectCollection("dimensionentryentity").addNew().set("fieldnumber", "number");
        return d;
    }

    @Test
    void analysisSystemSaveChecksNumberAndPresetsDefaults() {
        assertTrue(errors(run("save", SYS, new AnalysisSystemSaveOp(), null, obj(SYS, "number", "1abc"))).get(0).contains("19个字符"));
        String number18 = "A12345678901234567";
        assertTrue(errors(run("save", SYS, new AnalysisSystemSaveOp(), "bytemplate", obj(SYS, "number", number18))).get(0).contains("17个字符"));
        // Saving two systems in one call fails as a whole with a plain message and stores neither.
        OperationResult batch = run("save", SYS, new AnalysisSystemSaveOp(), null, obj(SYS, "number", "A"), obj(SYS, "number", "B"));
        assertFalse(batch.isSuccess());
        assertEquals("分析体系不支持批量保存。", batch.getMessage());
        assertFalse(QueryServiceHelper.exists(SYS, null));

        DynamicObject sys = obj(SYS, "number", number18);
        assertTrue(run("save", SYS, new AnalysisSystemSaveOp(), null, sys).isSuccess());
        DynamicObjectCollection dims = q(DIM, "number,isdefault,dimensionsource.id", sys.getPkValue());
        // A new system gets the three preset dimensions in this order, each flagged isdefault and
        // tied to its source entity, and one preset measure with precision 2.
        assertEquals(List.of("org:true:bos_org", "period:true:bd_period", "account:true:psa_account"), dims.stream()
                .map(d -> d.getString("number") + ":" + d.getBoolean("isdefault") + ":" + d.getString("dimensionsource.id")).toList());
        DynamicObjectCollection measures = q(MEA, "isdefault,precision", sys.getPkValue());
        assertEquals(1, measures.size());
        assertTrue(measures.get(0).getBoolean("isdefault"));
        assertEquals(2, measures.get(0).getInt("precision"));
        // a stored system and an imported one get no presets
        assertTrue(run("save", SYS, new AnalysisSystemSaveOp(), null, BusinessDataServiceHelper.loadSingle(sys.getPkValue(), SYS)).isSuccess());
        assertEquals(3, q(DIM, "id", sys.getPkValue()).size());
        DynamicObject imported = obj(SYS, "number", "B");
        // With "exlImport" set, the new system is stored bare.
        assertTrue(run("save", SYS, new AnalysisSystemSaveOp(), "exlImport", imported).isSuccess());
        assertTrue(q(DIM, "id", imported.getPkValue()).isEmpty());
    }

    @Test
    void analysisSystemSaveCopiesTemplate() {
        // "bytemplate" copies the system numbered "defaulttempalte"; if that system is absent the
        // whole save fails and stores nothing.
        OperationResult missing = run("save", SYS, new AnalysisSystemSaveOp(), "bytemplate", obj(SYS, "number", "A"));
        assertFalse(missing.isSuccess());
        assertEquals("模板体系“defaulttempalte”不存在。", missing.getMessage());
        assertFalse(QueryServiceHelper.exists(SYS, null));

        DynamicObject tpl = rec(SYS, "number", "defaulttempalte");
        DynamicObject d1 = rec(DIM, "number", "d1", "system", tpl);
        d1.getDynamicObjectCollection("dimensionentryentity").addNew().set("fieldnumber", "name");
        SaveServiceHelper.save(new DynamicObject[]{d1});
        DynamicObject m1 = rec(MEA, "number", "m1", "system", tpl, "measuretype", "1");
        // m2 refers to m1 and d1, so the copy must point its references at the copied records
        // rather than at the template's.
        rec(MEA, "number", "m2", "system", tpl, "measuretype", "2", "measure", m1, "dimension", d1);
        DynamicObject sys = obj(SYS, "number", "A");
        OperationResult r = run("save", SYS, new AnalysisSystemSaveOp(), "bytemplate", sys);
        assertTrue(r.isSuccess());
        // The result carries createTabelFlag "true" and the new system's id as text, for whatever
        // handles the interaction afterwards.
        assertEquals("true", r.getInteractionContext().getCustShowParameter().get("createTabelFlag"));
        assertEquals(String.valueOf(sys.getPkValue()), r.getInteractionContext().getCustShowParameter().get("systemId"));
        DynamicObjectCollection dims = q(DIM, "id,number,dimensionentryentity.fieldnumber", sys.getPkValue());
        assertEquals(1, dims.size());
        assertEquals("name", dims.get(0).getString("dimensionentryentity.fieldnumber"));
        DynamicObject m2 = QueryServiceHelper.queryOne(MEA, "measure,dimension",
                new QFilter("system", "=", sys.getPkValue()).and("number", "=", "m2").toArray());
        // The copied m2 points at the one copied dimension and at the first measure stored for the
        // new system, not at d1 or m1, while the template keeps its own two measures.
        assertEquals(dims.get(0).getLong("id"), m2.getLong("dimension"));
        assertEquals(q(MEA, "id", sys.getPkValue()).get(0).getLong("id"), m2.getLong("measure"));
        assertEquals(2, q(MEA, "id", tpl.getPkValue()).size());
    }

    @Test
    void dimensionDeleteKeepsPresetAndDropsEpmMappings() {
        String epm = OlapFromServiceEnum.EPM.getCode();
        DynamicObject preset = rec(DIM, "number", "org", "isdefault", true), other = rec(DIM, "number", "x");
        rec("psa_dimensionmapping", "dimension", other, "fromservice", epm);
        rec("psa_dimensionmapping", "dimension", other, "fromservice", "BCM");
        rec("psa_dimensionmapping", "dimension", preset, "fromservice", epm);
        // Deleting both records at once: the preset is refused with one message while the other
        // goes ahead. The other's EPM mapping goes with it, but its BCM mapping and the preset's
        // EPM mapping stay.
        OperationResult r = run("delete", DIM, new DimensionDeleteOp(), null, preset, other);
        assertEquals(List.of("预置维度不能被删除。"), errors(r));
        assertEquals(List.of(preset.getPkValue()), QueryServiceHelper.query(DIM, "id", null).stream().map(o -> o.get("id")).toList());
        assertEquals(List.of(other.getPkValue() + "BCM", preset.getPkValue() + epm), QueryServiceHelper.query("psa_dimensionmapping",
                "dimension,fromservice", null).stream().map(o -> o.getString("dimension") + o.getString("fromservice")).toList());
    }

    @Test
    void dimensionSaveRules() {
        DynamicObject sys = rec(SYS, "number", "S");
        DynamicObject bare = obj(DIM, "number", "a", "system", sys, "dimensiontype", "1");
        // With no source and no display-field rows, the dimension fails twice: its source has no
        // name property, and the display field is missing.
        assertEquals(List.of("该基础资料没有name属性，暂不支持配置对应的维度。", "请填写“分析模型显示字段”。"),
                errors(run("save", DIM, new DimensionSaveOp(), null, bare)));
        // A measure numbered d1 in the same system makes the dimension number d1 a duplicate.
        rec(MEA, "number", "d1", "system", sys);
        DynamicObject enums = obj(DIM, "number", "d1", "system", sys, "dimensiontype", "3", "typefield", "type");
        // Reading the entry creates it empty, so the enum-type dimension is saved with an enum
        // entry that has no rows.
        enums.getDynamicObjectCollection("entryentityenums");
        assertEquals(List.of("“编号”已存在。", "请按要求填写“字段值”。", "请填写“entryentityenums”。"),
                errors(run("save", DIM, new DimensionSaveOp(), null, enums)));

        // Storing a bos_org with a name gives that entity the name property the dimension save
        // looks for.
        rec("bos_org", "name", "org");
        DynamicObject d = dim(sys, "d");
        assertTrue(run("save", DIM, new DimensionSaveOp(), null, d).isSuccess());
        // referenced by a measure only: the group may change, the number not
        rec(MEA, "number", "m", "system", sys, "dimension", d);
        DynamicObject edit = BusinessDataServiceHelper.loadSingle(d.getPkValue(), DIM);
        edit.set("group", obj("bos_group", "id", 5L));
        // While only a measure refers to the dimension, changing its group is accepted, but
        // changing its number is refused.
        assertTrue(run("save", DIM, new DimensionSaveOp(), null, edit).isSuccess());
        edit.set("number", "d2");
        assertEquals(List.of("维度已被引用，不能修改基本信息。"), errors(run("save", DIM, new DimensionSaveOp(), null, edit)));
        // referenced by a model too: the group is locked
        rec("psa_analysismodel", "dimension", d);
        edit = BusinessDataServiceHelper.loadSingle(d.getPkValue(), DIM);
        edit.set("group", null);
        assertEquals(List.of("维度已被引用，不能修改基本信息。"), errors(run("save", DIM, new DimensionSaveOp(), null, edit)));
        edit = BusinessDataServiceHelper.loadSingle(d.getPkValue(), DIM);
        // Replacing the "number" display field with "name" counts as a deletion, which a
        // referenced dimension may not make; adding fields is still allowed.
        edit.getDynamicObjectCollection("dimensionentryentity").remove(0);
        edit.getDynamicObjectCollection("dimensionentryentity").addNew().set("fieldnumber", "name");
        assertEquals(List.of("当前维度已被引用，分析模型显示字段允许新增，不允许删除。"), errors(run("save", DIM, new DimensionSaveOp(), null, edit)));
    }

    @Test
    void measureDeleteKeepsPreset() {
        DynamicObject preset = rec(MEA, "number", "amount", "isdefault", true), other = rec(MEA, "number", "x");
        // As with dimensions, the preset measure is refused and kept while the other one is
        // deleted.
        assertEquals(List.of("预置度量不能被删除。"), errors(run("delete", MEA, new MeasureDeleteOp(), null, preset, other)));
        assertEquals(List.of(preset.getPkValue()), QueryServiceHelper.query(MEA, "id", null).stream().map(o -> o.get("id")).toList());
    }

    @Test
    void measureSaveRefusesDimensionNumberAndDefaultsPrecision() {
        DynamicObject sys = rec(SYS, "number", "S");
        rec(DIM, "number", "d1", "system", sys);
        // A measure may not reuse the number of a dimension in the same system; a distinct number
        // is stored with precision 2 when none was given.
        assertEquals(List.of("“编号”已存在。"), errors(run("save", MEA, new MeasureSaveOp(), null, obj(MEA, "number", "d1", "system", sys))));
        assertTrue(run("save", MEA, new MeasureSaveOp(), null, obj(MEA, "number", "m1", "system", sys)).isSuccess());
        assertEquals(2, q(MEA, "precision", sys.getPkValue()).get(0).getInt("precision"));
    }
}
