/*
 * Registers the scheme validator for the enable operation on dimension member permission schemes,
 * in enable mode so that conflict messages use enable wording. It also preloads every field that
 * the validator reads.
 */
package kd.fi.psa.opplugin.bservice;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 维度成员授权启用插件
 *
 */
public class DimensionMemberPermEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys cover what the validator reads: the system reference, every permission object
        // id, and each member scope row's data permission type, permission type and scope tag.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("system");
        e.getFieldKeys().add("permobjectentity.permobjecttype");
        e.getFieldKeys().add("permobjectentity.permobjectid");
        e.getFieldKeys().add("memberscopeentity.dimension");
        e.getFieldKeys().add("memberscopeentity.datapermtype");
        e.getFieldKeys().add("memberscopeentity.permissiontype");
        e.getFieldKeys().add("memberscopeentity.datascope");
        e.getFieldKeys().add("memberscopeentity.datascopev");
        e.getFieldKeys().add("memberscopeentity.datascopev_tag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = billEntityType.getName();
        DimensionMemberPermSaveValidator validator = new DimensionMemberPermSaveValidator();
        // This only switches the conflict message header from save wording to enable wording. The
        // rules checked stay the same.
        validator.setSave(false);
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
