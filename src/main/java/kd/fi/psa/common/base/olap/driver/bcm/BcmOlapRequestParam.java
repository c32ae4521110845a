/*
 * The request to the BCM OLAP service of a data source: the BCM model it reads.
 */
package kd.fi.psa.common.base.olap.driver.bcm;

public class BcmOlapRequestParam {

    private final Long moduleId;

    public BcmOlapRequestParam(Long moduleId) {
        this.moduleId = moduleId;
    }

    public Long getModuleId() {
        return moduleId;
    }
}
