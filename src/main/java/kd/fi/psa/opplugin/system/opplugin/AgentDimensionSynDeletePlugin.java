/*
 * Before the operation transaction, deletes the vector space named by each record's schemanumber.
 * It loads only preset and schemanumber and changes no record fields, so the records themselves
 * are left as the operation handles them.
 */
package kd.fi.psa.opplugin.system.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.vector.VectorSchemaHelper;

public class AgentDimensionSynDeletePlugin extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(AgentDimensionSynDeletePlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("preset");
		fieldKeys.add("schemanumber");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
				String schemanumber = dataEntity.getString("schemanumber");
				// Records with an empty schema number have no vector space to remove.
				if(StringUtils.isNotEmpty(schemanumber)){
					// Deletion errors are logged and swallowed, so the operation goes on even when
					// a vector space cannot be removed.
					try {
						VectorSchemaHelper.delSchema(schemanumber);//删除向量空间
					} catch (Exception exception) {
						log.error("deleteDimensionSchema error", exception);
					}
				}
		}
	}
}
