/*
 * Keeps the vectors of agent indexes in the vector database: a vector's id is its index's pk, and
 * the schema holding them is named by the agent parameters (psa_agentparam.indexvectornumber).
 */
package kd.fi.psa.business.base.vector.processor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import vectordb.VectorDBClient;

public class AgentIndexVectorProcessor {

    /** The agent parameters by field, or null when no agent parameter record exists. */
    public static Map<String, String> getAgentParam() {
        DynamicObject param = QueryServiceHelper.queryOne("psa_agentparam", "indexvectornumber", null);
        return param == null ? null : Collections.singletonMap("indexvectornumber", param.getString("indexvectornumber"));
    }

    /** Removes the vectors of the indexes with these pks from the schema. */
    public void deleteData(String vectorSchemaNumber, List<Object> indexPks) {
        new VectorDBClient().delete(vectorSchemaNumber, indexPks.stream().map(String::valueOf).collect(Collectors.toList()));
    }
}
