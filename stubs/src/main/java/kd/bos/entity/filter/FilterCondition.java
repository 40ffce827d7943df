// Stand-in for the host platform's class: a saved filter, read from JSON {"filterRow":[...]}.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    private String filter;

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
