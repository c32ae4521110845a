/*
 * Manages the schemas (vector spaces) of the vector database that agent data is synced to.
 */
package kd.fi.psa.business.base.vector;

import vectordb.VectorDBClient;

public class VectorSchemaHelper {

    /** Drops the schema and every vector in it; the server's error for an unknown schema is thrown. */
    public static void delSchema(String schemaNumber) {
        new VectorDBClient().dropSchema(schemaNumber);
    }
}
