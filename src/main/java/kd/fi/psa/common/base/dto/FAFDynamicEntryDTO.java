/*
 * One entry of an adjustment bill's JSON (adjustjson_tag): its data rows as fastjson fills them.
 */
package kd.fi.psa.common.base.dto;

public class FAFDynamicEntryDTO {

    private Object[][] data;

    public Object[][] getData() {
        return data;
    }

    public void setData(Object[][] data) {
        this.data = data;
    }
}
