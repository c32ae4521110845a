/*
 * Resets the vector sync state of dimension records. Before the operation transaction, it deletes
 * the vector space named by each record's schemanumber. Inside the transaction, it clears the sync
 * fields and saves them. The order matters because schemanumber must be read before
 * beginOperationTransaction blanks it.
 */
package kd.fi.psa.opplugin.system.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.vector.VectorSchemaHelper;

public class AgentDimensionDeleteVectorPlugin extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(AgentDimensionDeleteVectorPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		// The fields read or written in later events must be listed here so they are loaded into
		// the data entities those events receive.
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("preset");
		fieldKeys.add("schemanumber");
		fieldKeys.add("synstatus");
		fieldKeys.add("vectorid");
		fieldKeys.add("relevance");
		fieldKeys.add("syntime");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			// A failed schema deletion is only logged, so it neither stops the other records nor
			// cancels the operation.
			try {
				String schemanumber = dataEntity.getString("schemanumber");
				if(StringUtils.isNotEmpty(schemanumber)){
					VectorSchemaHelper.delSchema(schemanumber);//删除向量空间
				}
			} catch (Exception exception) {
				log.error("deleteDimensionSchema error", exception);
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			// Sets status A and empties the vector id, schema number, relevance and sync time, so
			// a record no longer points at the deleted vector space.
			dataEntity.set("synstatus", "A");
			dataEntity.set("vectorid", null);
			dataEntity.set("schemanumber", "");
			dataEntity.set("relevance", "");
			dataEntity.set("syntime", null);
		}
		// Saves the reset values explicitly, within the operation's transaction.
		SaveServiceHelper.save(dataEntities);
	}
}
