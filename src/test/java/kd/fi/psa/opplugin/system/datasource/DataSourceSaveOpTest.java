/*
 * Checks that DataSourceSaveOp asks for a scenario range only for data sources of type "1" that
 * sync. Each test starts from an empty store and builds unsaved sources with source(), and
 * compares errors as the list that ModelFixture.errors produces.
 */
package kd.fi.psa.opplugin.system.datasource;

import static kd.fi.psa.opplugin.system.ModelFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;

class DataSourceSaveOpTest {

    @BeforeEach
    void clear() {
        InMemoryStore.clear();
    }

    private static DynamicObject source(String type) {
        // New and unsaved, with sync on; callers override the type or the sync flag.
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("psa_datasource");
        source.set("datasource_type", type);
        source.set("synctype", true);
        return source;
    }

    @Test
    void syncedBcmSourceNeedsAScenarioRange() {
        DynamicObject bcm = source("1");
        // The same single message is expected for as long as the range is missing.
        List<String> missing = List.of("请输入情景维度的取数范围。");
        assertEquals(missing, errors(run("save", "psa_datasource", new DataSourceSaveOp(), bcm)));
        DynamicObject row = bcm.getDynamicObjectCollection("entryentityfilterapi").addNew();
        // A row naming the Scenario dimension but with no filter value still counts as missing.
        row.set("bcmdimension", rec("bcm_dimension", "number", "Scenario"));
        assertEquals(missing, errors(run("save", "psa_datasource", new DataSourceSaveOp(), bcm)));
        // Only once the row has the filter text "S1" does the save pass and store the source.
        row.set("textfilter_tag", "S1");
        assertTrue(run("save", "psa_datasource", new DataSourceSaveOp(), bcm).isSuccess());
        assertNotNull(BusinessDataServiceHelper.loadSingle(bcm.getPkValue(), "psa_datasource"));
        // other sources, and BCM sources that do not sync, need none
        DynamicObject unsynced = source("1");
        unsynced.set("synctype", false);
        // A type "2" source and an unsynced type "1" source save together without any range rows.
        assertTrue(run("save", "psa_datasource", new DataSourceSaveOp(), source("2"), unsynced).isSuccess());
    }
}
