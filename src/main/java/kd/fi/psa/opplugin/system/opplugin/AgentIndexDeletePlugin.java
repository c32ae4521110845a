/*
 * After the delete commits, removes the vectors of the deleted records from the index vector
 * schema named by the agent parameter indexvectornumber. The removal runs once on a background
 * thread.
 */
package kd.fi.psa.opplugin.system.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.psa.business.base.vector.processor.AgentIndexVectorProcessor;

public class AgentIndexDeletePlugin extends AbstractOperationServicePlugIn {
	
	private static final Log log = LogFactory.getLog(AgentIndexDeletePlugin.class);
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs args) {
		OperationResult operationResult = this.getOperationResult();
		List<Object> successPkIds = operationResult.getSuccessPkIds();
		// If no record was deleted successfully, there is nothing to remove and no task is
		// started.
		if (successPkIds.isEmpty()){
			return;
		}
		AgentIndexVectorProcessor vectorProcessor = new AgentIndexVectorProcessor();
		// The operation does not wait for this task, and its errors are only logged; the lambda
		// captures the success id list and the processor.
		ThreadPools.executeOnce("deleteIndexVector", () -> {
			try {
				Map<String, String> paramMap = AgentIndexVectorProcessor.getAgentParam();
				// With no agent parameters or an empty schema number, there is no vector store to
				// clean.
				if (paramMap == null){
					return;
				}
				String vectorSchemaNumber = paramMap.get("indexvectornumber");
				if(StringUtils.isNotEmpty(vectorSchemaNumber)){
					vectorProcessor.deleteData(vectorSchemaNumber, successPkIds);
				}
			} catch (Exception e) {
				log.error("deleteIndexVector error", e);
			}
		});
	}
}
