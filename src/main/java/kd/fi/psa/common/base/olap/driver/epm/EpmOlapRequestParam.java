/*
 * The request to the EPM OLAP service of a data source: the EPM model it reads.
 */
package kd.fi.psa.common.base.olap.driver.epm;

public class EpmOlapRequestParam {

    private final Long moduleId;

    public EpmOlapRequestParam(Long moduleId) {
        this.moduleId = moduleId;
    }

    public Long getModuleId() {
        return moduleId;
    }
}
