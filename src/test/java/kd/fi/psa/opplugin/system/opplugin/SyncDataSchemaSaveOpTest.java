/*
 * Tests the checks SyncDataSchemaSaveOp makes when a psa_syncdataschema is saved, for data sources
 * of several types. Before each test, seed() empties the store and builds org, period and account
 * dimensions, plus an analysis model over them. The account carries import source BCM and import
 * model 7. schema() builds a schema for a data source of a given type and model id, row() fills
 * its dimension and measure entries, and save() runs the operation and returns the error messages.
 */
package kd.fi.psa.opplugin.system.opplugin;

import static kd.fi.psa.opplugin.system.ModelFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SyncDataSchemaSaveOpTest {

    /**
     * Rebuilt by seed() before every test, so one test's saves never leak into another.
     */
    private DynamicObject org, period, account, model;

    @BeforeEach
    void seed() {
        InMemoryStore.clear();
        org = dim("org", "bos_org", "1", false);
        period = dim("period", "bd_period", "1", false);
        account = dim("account", "psa_account", "1", false);
        // These two values are what the first test's data sources are compared against: a type "1"
        // source with model 7 passes, while a type "2" source with model 8 fails both the
        // import-system and the import-model check.
        account.set("importsource", "BCM");
        account.set("importmodel", 7L);
        model = model("m", List.of(org, period, account), measure("amount"));
        // Writes the account again, now with its import fields, together with the model.
        SaveServiceHelper.save(new DynamicObject[]{account, model});
    }

    /**
     * The schema itself is not stored, and only its data source goes through the fixture's rec;
     * sourceModel becomes the data source's modelid.
     */
    private DynamicObject schema(String sourceType, long sourceModel) {
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("psa_syncdataschema");
        schema.set("datasource", rec("psa_datasource", "datasource_type", sourceType, "modelid", sourceModel));
        schema.set("analysismodel", model);
        return schema;
    }

    /**
     * fieldValues alternate name and value, so an odd count fails on the last name, with an index
     * past the end of the array.
     */
    private static DynamicObject row(DynamicObject schema, String entry, Object... fieldValues) {
        DynamicObject row = schema.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    private static List<String> save(DynamicObject schema) {
        return errors(run("save", "psa_syncdataschema", new SyncDataSchemaSaveOp(), schema));
    }

    @Test
    void olapSourceMustShareTheModelsImportSystemAndModel() {
        // A fully mapped schema: every model dimension has a source field and the one measure
        // reads a source field, so the save succeeds.
        DynamicObject bcm = schema("1", 7L);
        for (DynamicObject dim : new DynamicObject[]{org, period, account}) {
            row(bcm, "dimensionmapentry", "dimension", dim, "dimensionfield", "f");
        }
        row(bcm, "measuremapentry", "selecttype", "1", "measurefield", "amt");
        assertTrue(run("save", "psa_syncdataschema", new SyncDataSchemaSaveOp(), bcm).isSuccess());
        DynamicObject epm = schema("2", 8L);
        row(epm, "dimensionmapentry", "dimension", org);
        row(epm, "measuremapentry", "selecttype", "");
        // List order matters to assertEquals: the row checks come first, then the import-system
        // message, then the import-model message.
        assertEquals(List.of("维度映射分录：“org”的“数据源维度”和“映射关系”不能全部为空。",
                "度量映射分录：数据源度量、常量、条件取值不能全部为空，请录入。",
                "数据源和分析模型中的维度/度量的导入来源系统不一致，请重新选择。",
                "数据源和分析模型中的维度/度量的导入来源体系不一致，请重新选择。"), save(epm));
    }

    @Test
    void mappingRowsAreCheckedByDataSourceType() {
        // With no rows at all, a type "4" source gives one message for the empty dimension entry
        // and one for the empty measure entry.
        assertEquals(List.of("维度映射内容不能为空，请录入。", "度量映射内容为空，请录入。"), save(schema("4", 0L)));
        DynamicObject temporary = schema("4", 0L);
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("psa_mappingrelation");
        mapping.set("sourcedimension", account);
        DynamicObject other = dim("other", "x", "1", false);
        // In the expected list: period rejects value type "2", which the account row calls a
        // constant. The "3" row with a mapping relation passes and the one without fails, "4"
        // needs a source dimension, and measure type "5" (column to row) leaves only "5" or
        // constant rows, so the "1" row fails.
        row(temporary, "dimensionmapentry", "dimension", org, "dimensionselecttype", "1");
        row(temporary, "dimensionmapentry", "dimension", period, "dimensionselecttype", "2");
        row(temporary, "dimensionmapentry", "dimension", account, "dimensionselecttype", "2");
        row(temporary, "dimensionmapentry", "dimension", other, "dimensionselecttype", "3", "mappingrelationship", mapping);
        row(temporary, "dimensionmapentry", "dimension", other, "dimensionselecttype", "3");
        row(temporary, "dimensionmapentry", "dimension", other, "dimensionselecttype", "4");
        row(temporary, "measuremapentry", "selecttype", "2", "measuredefaultvalue", "1");
        row(temporary, "measuremapentry", "selecttype", "1", "measurefield", "amt");
        row(temporary, "measuremapentry", "selecttype", "5", "col2rowtxt", "x");
        assertEquals(List.of("维度映射分录：“org”的数据源维度不允许为空。", "维度映射分录：“period”的“数据源维度”不支持当前取值类型。",
                "维度映射分录：第3行的“取值类型”不允许为常量。", "请填写“维度映射”第5行：“映射关系”。", "请填写“维度映射”第6行：“数据源维度”。",
                "“目标模型度量”的“取值类型”存在“列转行”时，其他“目标模型度量”的“取值类型”只能为“列转行”或“常量”。"), save(temporary));
        // inventory sources check the organization as other sources do, and not the period
        DynamicObject inventory = schema("5", 0L);
        row(inventory, "dimensionmapentry", "dimension", org, "dimensionselecttype", "3");
        row(inventory, "dimensionmapentry", "dimension", period, "dimensionselecttype", "1");
        // A type "1" measure row with no measurefield: the inventory source still asks for the
        // source measure of row 1.
        row(inventory, "measuremapentry", "selecttype", "1");
        assertEquals(List.of("请填写“维度映射”第1行：“映射关系”。", "请填写“度量映射”第1行：“数据源度量”。"), save(inventory));
    }
}
