/*
 * Background task that removes the vectors of indexes that became invalid (e.g. disabled) from
 * the agent index vector schema; a failure is only logged.
 */
package kd.fi.psa.business.base.vector.processor;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DeleteInvalidVectorDataTask implements Runnable {

    private static final Log log = LogFactory.getLog(DeleteInvalidVectorDataTask.class);

    private final String vectorSchemaNumber;

    private final List<Object> indexPks;

    public DeleteInvalidVectorDataTask(String vectorSchemaNumber, List<Object> indexPks) {
        this.vectorSchemaNumber = vectorSchemaNumber;
        this.indexPks = indexPks;
    }

    @Override
    public void run() {
        try {
            new AgentIndexVectorProcessor().deleteData(vectorSchemaNumber, indexPks);
        } catch (Exception e) {
            log.error("deleteInvalidIndexVector error", e);
        }
    }
}
