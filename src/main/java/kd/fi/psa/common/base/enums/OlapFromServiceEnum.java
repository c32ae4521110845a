/*
 * The OLAP service a dimension mapping (psa_dimensionmapping.fromservice) was imported from.
 */
package kd.fi.psa.common.base.enums;

public enum OlapFromServiceEnum {
    EPM("EPM");

    private final String code;

    OlapFromServiceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
