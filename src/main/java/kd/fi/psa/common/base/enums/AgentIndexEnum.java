/*
 * The six derived index types preset on every agent index (psa_agentindex entryentity
 * derive_indextype): each must appear in exactly one derived row.
 */
package kd.fi.psa.common.base.enums;

import java.util.HashSet;
import java.util.Set;

public enum AgentIndexEnum {
    BUDGET("1"), LASTYEAR("2"), LASTPERIOD("3"), YEARONYEAR("4"), CHAINRATIO("5"), IMPLEMENTATIONRATE("6");

    private final String value;

    AgentIndexEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** A new, mutable set of the values of all preset types. */
    public static Set<String> getDefaultDeriveIndexTypes() {
        Set<String> types = new HashSet<>();
        for (AgentIndexEnum type : values()) {
            types.add(type.value);
        }
        return types;
    }
}
