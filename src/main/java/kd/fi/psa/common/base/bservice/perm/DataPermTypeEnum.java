/*
 * The data permission type of a member scope row of a dimension member permission scheme
 * (memberscopeentity.datapermtype): the detail members only, or the detail members with their
 * summaries.
 */
package kd.fi.psa.common.base.bservice.perm;

public enum DataPermTypeEnum {
    MEMBER_ONLY("1"), MEMBER_AND_SUMMARY("2");

    private final String code;

    DataPermTypeEnum(String code) {
        this.code = code;
    }

    public boolean eq(String type) {
        return code.equals(type);
    }
}
