/*
 * Builds FormShowParameter objects. getOperResultForm sets form id, custom parameters, close
 * callback and show type; getDynamicForm builds the same parameter through it and adds a caption.
 */
package kd.bd.sbd.business.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 表单打开参数构造工具
 */
public class FormShowParameterUtil {

    /**
     * 动态表单打开参数
     */
    public static FormShowParameter getDynamicForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
            ShowType showType, String caption) {
        FormShowParameter parameter = getOperResultForm(formId, params, closeCallBack, showType);
        parameter.setCaption(caption);
        return parameter;
    }

    /**
     * 操作结果表单打开参数
     */
    public static FormShowParameter getOperResultForm(String formId, Map<String, Object> params,
            CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Null params leave the parameter's custom parameters untouched instead of setting null.
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(closeCallBack);
        // The show type goes on the parameter's open style, not on the parameter itself.
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }
}
