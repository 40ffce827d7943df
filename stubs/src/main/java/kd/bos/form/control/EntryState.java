// Stand-in for the host platform's class: the state of an entry grid (its selected rows).
package kd.bos.form.control;

public class EntryState {

    private int[] selectedRows = new int[0];

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows.clone();
    }
}
