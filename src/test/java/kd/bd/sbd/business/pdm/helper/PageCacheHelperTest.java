/*
 * Checks that PageCacheHelper.getParentPageCache returns the page cache of the page that opened a
 * view, but only when that parent is a list; the result is null for a plain form parent or for a
 * view that has no parent.
 */
package kd.bd.sbd.business.pdm.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;

class PageCacheHelperTest {

    /** 由 parent 打开的下级页面 */
    private static FormView child(FormView parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("biz_test_defaultform");
        parent.showForm(parameter);
        // The child view is looked up by the page id the show call gave it, without plugins.
        return (FormView) parent.getViewNoPlugin(parameter.getPageId());
    }

    @Test
    void readsTheParentListsPageCacheOnly() {
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId("bd_biztype");
        FormView list = FormView.open(listParameter);
        // The value is put straight into the list's page cache service, so the child can read it
        // back.
        list.getService(IPageCache.class).put("createOrg", "100");

        assertEquals(Map.of("createOrg", "100"), PageCacheHelper.getParentPageCache(child(list)));

        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setFormId("bd_biztype");
        // The parent here is a plain form rather than a list, so the cache is not returned.
        assertNull(PageCacheHelper.getParentPageCache(child(FormView.open(formParameter))));
        // The list itself has no parent view.
        assertNull(PageCacheHelper.getParentPageCache(list));
    }
}
