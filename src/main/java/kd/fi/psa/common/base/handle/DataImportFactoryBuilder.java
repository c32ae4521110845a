/*
 * Cleans up what the OLAP imports left behind: the dimension mappings (psa_dimensionmapping) of
 * one source service.
 */
package kd.fi.psa.common.base.handle;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;

public class DataImportFactoryBuilder {

    /** Deletes the mappings of the given dimensions that came from fromService. */
    public static void deleteDimensionMapping(OlapFromServiceEnum fromService, Set<Long> dimensionIds) {
        QFilter filter = new QFilter("dimension", "in", dimensionIds);
        filter.and("fromservice", "=", fromService.getCode());
        DeleteServiceHelper.delete("psa_dimensionmapping", new QFilter[]{filter});
    }
}
