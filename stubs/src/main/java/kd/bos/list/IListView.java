// Stand-in for the host platform's class: an open list form.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
}
