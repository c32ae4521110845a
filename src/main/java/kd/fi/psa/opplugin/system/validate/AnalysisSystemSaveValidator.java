/*
 * Checks the number of each analysis system being saved against a pattern and adds an error for
 * each mismatch. The option variable bytemplate picks the stricter 17-character rule when it reads
 * true; otherwise the 19-character rule applies.
 */
package kd.fi.psa.opplugin.system.validate;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AnalysisSystemSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        //循环validator提供的数据包
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateEntry(dataEntity);
        }

    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        String number = (String) dataEntity.getValue("number");
        // An unset option defaults to false, and only the exact text true picks the template rule.
        String byTemplate = this.getOption().getVariableValue("bytemplate", "false");
        // 按模板新增，编号必须由字母、下划线或数字组成，且第一个字符必须为字母，总长度在17个字符以内
        if ("true".equals(byTemplate)){
            // For example, an 18-character number such as A followed by 17 digits fails here but
            // passes the other branch, while 1abc fails both.
            if (!Pattern.matches("^[A-Za-z][A-Za-z0-9_]{0,16}$", number)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("按模板新增体系，编号必须由字母、下划线或数字组成，且第一个字符必须为字母，总长度在17个字符以内。",
                        "FAFAnalysisSystemSaveValidator_0", "fi-psa-opplugin"));
            }
        }else {
            //编号必须由字母、下划线或数字组成，且第一个字符必须为字母，总长度在19个字符以内
            if (!Pattern.matches("^[A-Za-z][A-Za-z0-9_]{0,18}$", number)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("编号必须由字母、下划线或数字组成，且第一个字符必须为字母，总长度在19个字符以内。",
                        "FAFAnalysisSystemSaveValidator_1", "fi-psa-opplugin"));
            }
        }
    }

}
