/*
 * Finds analysis models (psa_analysismodel) for the forms that show their data.
 */
package kd.fi.psa.business.base.designer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ModelBusinessServiceHelper {

    /** The id of the model whose detail entity (entitynumber + "_d") is the form. */
    public static Long queryModelIdByFormId(String formId) {
        DynamicObject model = !formId.endsWith("_d") ? null : QueryServiceHelper.queryOne("psa_analysismodel", "id",
                new QFilter("entitynumber", "=", formId.substring(0, formId.length() - 2)).toArray());
        if (model == null) {
            throw new KDBizException(String.format("No analysis model has the detail form %s.", formId));
        }
        return model.getLong("id");
    }
}
