/*
 * The vector sync status (synstatus) of an agent index or agent dimension; UNSYN ("A") means
 * its vector is not (or no longer) in the vector database.
 */
package kd.fi.psa.common.base.enums;

public enum AgentIndexVectorStatus {
    UNSYN("A");

    private final String code;

    AgentIndexVectorStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
