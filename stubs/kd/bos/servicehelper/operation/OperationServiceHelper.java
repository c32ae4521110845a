// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.InMemoryStore;

/** Runs an operation the way the platform does, calling the plug-ins' events in order. */
public class OperationServiceHelper {
	private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

	/**
	 * Hands each plug-in its entity type, option and result; prepares properties; adds and runs the
	 * validators, keeping the entities without errors; gives new entities ids; runs "before" (a cancel
	 * ends the run); then in one transaction "begin" (a cancel rolls back), the operation's own work
	 * (save, delete, enable, disable; other keys have none) and "end", rolling back and calling
	 * "rollback" on an exception; after the commit fills the success pks and runs "after".
	 * Any exception ends the run with success false and its message.
	 */
	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
			OperateOption option, AbstractOperationServicePlugIn... plugIns) {
		OperateOption opt = option == null ? OperateOption.create() : option;
		OperationResult result = new OperationResult();
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
		List<AbstractOperationServicePlugIn> plugins = Arrays.asList(plugIns);
		try {
			plugins.forEach(p -> p.initialize(type, opt, result));
			PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
			plugins.forEach(p -> p.onPreparePropertys(prepare));
			AddValidatorsEventArgs add = new AddValidatorsEventArgs();
			plugins.forEach(p -> p.onAddValidators(add));
			ExtendedDataEntity[] all = Arrays.stream(dataEntities).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
			for (AbstractValidator validator : add.getValidators()) {
				validator.setValidateContext(new ValidateContext(new ArrayList<>(), entityNumber, operationKey, opt));
				validator.setDataEntities(all);
				validator.validate();
				result.getValidateResult().addAll(validator.getValidateResult());
			}
			List<ExtendedDataEntity> valid = Arrays.stream(all).filter(e -> !result.getValidateResult().isFailed(e)).toList();
			result.setSuccess(valid.size() == all.length);
			if (valid.isEmpty()) {
				return result;
			}
			DynamicObject[] objs = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
			Arrays.stream(objs).forEach(InMemoryStore::giveIds);
			BeforeOperationArgs before = new BeforeOperationArgs(objs, valid);
			for (AbstractOperationServicePlugIn p : plugins) {
				p.beforeExecuteOperationTransaction(before);
				if (before.isCancel()) {
					result.setSuccess(false);
					result.setMessage(before.getCancelMessage());
					return result;
				}
			}
			Runnable restore = InMemoryStore.snapshot();
			DB.beginTransaction();
			BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(objs);
			try {
				plugins.forEach(p -> p.beginOperationTransaction(begin));
				if (!begin.isCancelOperation()) {
					ownWork(operationKey, type, objs);
					EndOperationTransactionArgs end = new EndOperationTransactionArgs(objs);
					plugins.forEach(p -> p.endOperationTransaction(end));
				}
			} catch (Exception ex) {
				DB.endTransaction(false);
				restore.run();
				RollbackOperationArgs rollback = new RollbackOperationArgs(objs);
				for (AbstractOperationServicePlugIn p : plugins) {
					try {
						p.rollbackOperation(rollback);
					} catch (Exception rex) {
						LOG.error("rollbackOperation of " + p.getClass().getName(), rex);
					}
				}
				return fail(result, ex);
			}
			if (begin.isCancelOperation()) {
				DB.endTransaction(false);
				restore.run();
				result.setSuccess(false);
				return result;
			}
			DB.endTransaction(true);
			Arrays.stream(objs).forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
			AfterOperationArgs after = new AfterOperationArgs(objs);
			plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
		} catch (Exception ex) {
			return fail(result, ex);
		}
		return result;
	}

	private static void ownWork(String operationKey, DynamicObjectType type, DynamicObject[] objs) {
		if ("save".equals(operationKey)) {
			SaveServiceHelper.save(objs);
		} else if ("delete".equals(operationKey)) {
			DeleteServiceHelper.delete(type, objs);
		} else if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
			Arrays.stream(objs).forEach(o -> o.set("enable", "enable".equals(operationKey) ? "1" : "0"));
			SaveServiceHelper.save(objs);
		}
	}

	private static OperationResult fail(OperationResult result, Exception ex) {
		if (!(ex instanceof KDBizException)) {
			LOG.error("operation failed", ex);
		}
		result.setSuccess(false);
		result.setMessage(ex.getMessage());
		return result;
	}
}
