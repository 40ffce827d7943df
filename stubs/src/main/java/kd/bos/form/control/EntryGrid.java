// Stand-in for the host platform's class: the grid showing an entry; the rows a person selects are kept in its state.
package kd.bos.form.control;

public class EntryGrid extends Control {

    private final EntryState entryState = new EntryState();

    public EntryGrid(String key) {
        super(key);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** 选中行（行索引） */
    public void selectRows(int... rows) {
        entryState.setSelectedRows(rows);
    }
}
