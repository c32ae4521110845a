/*
 * Tests the vector-sync plug-ins for agent dimensions and agent indexes, using a VectorDBClient
 * together with the in-memory store. The client both seeds vectors and probes them: add()
 * returning null shows that no vector with that id existed. The dimension plug-ins drop the whole
 * schema named on each record. The index plug-ins take the schema from the stored psa_agentparam
 * record and remove one vector per index id in the background, which awaitRemoved() polls for.
 * Every run() asserts that the operation succeeded.
 */
package kd.fi.psa.opplugin.system.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import vectordb.VectorDBClient;

class AgentVectorPluginTest {

    /**
     * Any vector works; the tests check only presence by schema and id.
     */
    private static final float[] V = {1f};

    /**
     * A new client for each test instance.
     */
    private final VectorDBClient db = new VectorDBClient();

    @BeforeEach
    void clear() {
        InMemoryStore.clear();
    }

    private static DynamicObject rec(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        // Saved immediately, so records have primary keys to serve as vector ids.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static void run(String op, String entity, AbstractOperationServicePlugIn plugIn, DynamicObject... objs) {
        assertTrue(OperationServiceHelper.executeOperate(op, entity, objs, OperateOption.create(), plugIn).isSuccess());
    }

    private static String id(DynamicObject obj) {
        // A vector id for an index is the record's primary key as text.
        return String.valueOf(obj.getPkValue());
    }

    /** Waits until the background task has removed the vector (add then finds none to replace). */
    private void awaitRemoved(String schema, String id) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart (about 2 s); a probe that finds the vector replaces
        // it, and the loop ends at the first probe that finds none.
        for (int i = 0; db.add(schema, id, V) != null; i++) {
            assertTrue(i < 100, "vector " + id + " not removed");
            Thread.sleep(20);
        }
    }

    @Test
    void dimensionDeleteVectorDropsSchemaAndResetsSyncFields() {
        // Seeds the schema dim18, which the synced record names.
        db.add("dim18", "v1", V);
        DynamicObject synced = rec("psa_agentdimension", "schemanumber", "dim18", "synstatus", "C", "vectorid", 5L,
                "relevance", "0.8", "syntime", new Date());
        // a schema the server does not know only logs an error
        DynamicObject unknown = rec("psa_agentdimension", "schemanumber", "nodim18", "synstatus", "C");
        // Both records go through one deletevector run, which succeeds despite the unknown schema.
        run("deletevector", "psa_agentdimension", new AgentDimensionDeleteVectorPlugin(), synced, unknown);
        // The dim18 schema is gone, so the probe finds nothing.
        assertNull(db.add("dim18", "v1", V));
        // Both records, including the one with the unknown schema, end with status "A", an empty
        // schema number, vector id 0 and no sync time.
        for (DynamicObject obj : new DynamicObject[] {synced, unknown}) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "psa_agentdimension");
            assertEquals("A", stored.getString("synstatus"));
            assertEquals("", stored.getString("schemanumber"));
            assertEquals(0L, stored.getLong("vectorid"));
            assertNull(stored.get("syntime"));
        }
    }

    @Test
    void dimensionSynDeleteDropsSchemas() {
        db.add("dim19", "v1", V);
        DynamicObject[] objs = {rec("psa_agentdimension", "schemanumber", "dim19"),
                rec("psa_agentdimension", "schemanumber", ""), rec("psa_agentdimension", "schemanumber", "nodim19")};
        // One record names an existing schema, one names none and one names an unknown schema; the
        // delete still succeeds.
        run("delete", "psa_agentdimension", new AgentDimensionSynDeletePlugin(), objs);
        assertNull(db.add("dim19", "v1", V));
        // All three dimension records are deleted.
        assertFalse(QueryServiceHelper.exists("psa_agentdimension", null));
    }

    @Test
    void indexDeleteRemovesVectorsOfDeletedIndexes() throws InterruptedException {
        // The agent parameter record names idx20 as the schema for index vectors.
        rec("psa_agentparam", "indexvectornumber", "idx20");
        DynamicObject a = rec("psa_agentindex"), b = rec("psa_agentindex"), kept = rec("psa_agentindex");
        for (DynamicObject obj : new DynamicObject[] {a, b, kept}) {
            db.add("idx20", id(obj), V);
        }
        // Only a and b are deleted. The removal runs in the background, so the test waits for a
        // before probing b directly.
        run("delete", "psa_agentindex", new AgentIndexDeletePlugin(), a, b);
        awaitRemoved("idx20", id(a));
        assertNull(db.add("idx20", id(b), V));
        // The vector of the index that was not deleted is still there.
        assertNotNull(db.add("idx20", id(kept), V));
    }

    @Test
    void indexDisableMarksUnsynAndRemovesVectorsOfSyncedOnly() throws InterruptedException {
        // no agent parameters: the status is still reset and nothing is queued
        DynamicObject first = rec("psa_agentindex", "synstatus", "B", "enable", "1");
        // Runs with no psa_agentparam record stored.
        run("disable", "psa_agentindex", new AgentIndexDisablePlugin(), first);
        rec("psa_agentparam", "indexvectornumber", "idx21");
        DynamicObject synced = rec("psa_agentindex", "synstatus", "B", "enable", "1");
        DynamicObject unsyn = rec("psa_agentindex", "synstatus", "A", "enable", "1");
        db.add("idx21", id(synced), V);
        db.add("idx21", id(unsyn), V);
        // synced has status "B" and unsyn has "A"; the test waits until synced's vector is
        // removed, and unsyn's stays.
        run("disable", "psa_agentindex", new AgentIndexDisablePlugin(), synced, unsyn);
        awaitRemoved("idx21", id(synced));
        assertNotNull(db.add("idx21", id(unsyn), V));
        // All three disabled records end with status "A" and enable "0", including the one
        // disabled before the parameters existed.
        assertEquals(3, QueryServiceHelper.query("psa_agentindex", "id",
                new QFilter[] {new QFilter("synstatus", "=", "A").and(new QFilter("enable", "=", "0"))}).size());
    }
}
