// The project's start, beside the stand-in of the business platform (stubs/kd/bos): seeds the
// in-memory store and runs one operation plug-in through the stand-in's operation runner.
package example;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.opplugin.system.opplugin.MeasureSaveOp;

/** Saves two measures with MeasureSaveOp: one is stored with the default precision 2, one clashes with a dimension's number. */
public class Example {
	public static void main(String[] args) {
		DynamicObject system = BusinessDataServiceHelper.newDynamicObject("psa_anasystem");
		system.set("number", "DEMO");
		system.set("name", new OrmLocaleValue("Demo system"));
		SaveServiceHelper.save(new DynamicObject[] {system});
		DynamicObject org = BusinessDataServiceHelper.newDynamicObject("psa_dimension");
		org.set("number", "Entity");
		org.set("system", system);
		SaveServiceHelper.save(new DynamicObject[] {org});

		run(measure(system, "Amount"));
		run(measure(system, "Entity"));
	}

	private static DynamicObject measure(DynamicObject system, String number) {
		DynamicObject measure = BusinessDataServiceHelper.newDynamicObject("psa_measure");
		measure.set("number", number);
		measure.set("name", new OrmLocaleValue(number));
		measure.set("system", system);
		return measure;
	}

	private static void run(DynamicObject measure) {
		OperationResult result = OperationServiceHelper.executeOperate("save", "psa_measure",
				new DynamicObject[] {measure}, OperateOption.create(), new MeasureSaveOp());
		System.out.println("save psa_measure " + measure.getString("number") + ": success=" + result.isSuccess()
				+ (result.getMessage() == null ? "" : ", message: " + result.getMessage()));
		for (OperateErrorInfo error : result.getValidateResult().getAllErrorInfo()) {
			System.out.println("  error: " + error.getMessage());
		}
		if (!result.getSuccessPkIds().isEmpty()) {
			DynamicObject stored = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "psa_measure");
			System.out.println("  stored id=" + stored.getPkValue() + ", precision=" + stored.get("precision"));
		}
	}
}
