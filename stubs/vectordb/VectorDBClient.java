/*
 * Stand-in for the vector database server that agent dimensions and indexes are synced to (it is
 * not part of the product): one in-memory set of schemas, each holding vectors by id, shared by
 * every client.
 */
package vectordb;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VectorDBClient {

    private static final Map<String, Map<String, float[]>> SCHEMAS = new ConcurrentHashMap<>();

    /** Drops the schema with its vectors; an unknown schema is an error, as on the server. */
    public void dropSchema(String schema) {
        if (SCHEMAS.remove(schema) == null) {
            throw new IllegalArgumentException("schema not found: " + schema);
        }
    }

    /** Deletes the vectors with these ids from the schema; an unknown schema is an error. */
    public void delete(String schema, Collection<String> ids) {
        Map<String, float[]> vectors = SCHEMAS.get(schema);
        if (vectors == null) {
            throw new IllegalArgumentException("schema not found: " + schema);
        }
        vectors.keySet().removeAll(ids);
    }

    /** Adds the vector under the id, making the schema if absent; returns the vector it replaced. */
    public float[] add(String schema, String id, float[] vector) {
        return SCHEMAS.computeIfAbsent(schema, k -> new ConcurrentHashMap<>()).put(id, vector);
    }
}
