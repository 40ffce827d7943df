// Stand-in for the host platform's class: an open list form.
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

public class ListView extends FormView implements IListView {

    public ListView(FormShowParameter parameter) {
        super(parameter);
    }
}
