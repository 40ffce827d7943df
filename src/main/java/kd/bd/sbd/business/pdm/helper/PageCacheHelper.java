/*
 * getParentPageCache returns every page-cache entry of the view that opened the given form, but
 * only when that parent is a list view. A missing or non-list parent gives null.
 */
package kd.bd.sbd.business.pdm.helper;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;

public class PageCacheHelper {
    public static Map<String, String> getParentPageCache(IFormView fv) {
        IFormView pView = fv.getViewNoPlugin(fv.getFormShowParameter().getParentPageId());
        if (pView == null) {
            return null;
        }

        if (pView instanceof IListView) {
            IPageCache pageCache = pView.getService(IPageCache.class);
            return pageCache.getAll();
        }
        return null;
    }
}
