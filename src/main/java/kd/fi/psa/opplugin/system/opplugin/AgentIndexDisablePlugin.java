/*
 * When indexes are disabled, marks every index whose synstatus is not UNSYN as UNSYN inside the
 * transaction and remembers its id. After the commit, it queues one DeleteInvalidVectorDataTask
 * for the ids that were both processed successfully and previously synced, so the vectors of
 * never-synced indexes are not targeted.
 */
package kd.fi.psa.opplugin.system.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.psa.business.base.vector.processor.AgentIndexVectorProcessor;
import kd.fi.psa.business.base.vector.processor.DeleteInvalidVectorDataTask;
import kd.fi.psa.common.base.enums.AgentIndexVectorStatus;

public class AgentIndexDisablePlugin extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(AgentIndexDisablePlugin.class);
	/**
	 * Carries ids from beginOperationTransaction to afterExecuteOperationTransaction within this
	 * plugin instance.
	 */
	private final Set<Long> synPkIds = new HashSet<>(8);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("enable");
		fieldKeys.add("synstatus");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		DynamicObject[] dataEntities = args.getDataEntities();
		for (DynamicObject indexDy : dataEntities) {
			Long indexId = indexDy.getLong("id");
			// For example, an index with a status other than UNSYN is recorded and switched to
			// UNSYN, while an index already UNSYN is left unchanged and not recorded.
			if (!AgentIndexVectorStatus.UNSYN.getCode().equals(indexDy.getString("synstatus"))) {
				synPkIds.add(indexId);
				indexDy.set("synstatus", AgentIndexVectorStatus.UNSYN.getCode());
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs args) {
		OperationResult operationResult = this.getOperationResult();
		List<Object> successPkIds = operationResult.getSuccessPkIds();
		if (successPkIds.isEmpty()){
			return;
		}
		// If no agent parameters exist or indexvectornumber is empty, no vector schema is
		// configured and nothing is queued.
		Map<String, String> paramMap = AgentIndexVectorProcessor.getAgentParam();
		if (paramMap == null){
			return;
		}
		String vectorSchemaNumber = paramMap.get("indexvectornumber");
		if(StringUtils.isEmpty(vectorSchemaNumber)){
			return;
		}
		// Copies the list so that retainAll does not alter the operation result.
		List<Object> deleteVectorIds = new ArrayList<>(successPkIds);
		// Keeps only the successful ids that were synced; for example, success [1, 2, 3] with
		// synced {2, 3, 4} gives [2, 3].
		deleteVectorIds.retainAll(synPkIds);
		ThreadPools.executeOnce("deleteInvalidIndexVector", new DeleteInvalidVectorDataTask(vectorSchemaNumber, deleteVectorIds));
	}
}
