// Stand-in for the host platform's class: the grid showing an entry.
package kd.bos.form.control;

public class EntryGrid extends Control {

    public EntryGrid(String key) {
        super(key);
    }

    public EntryState getEntryState() {
        throw new UnsupportedOperationException("form stand-in: business-type issue");
    }
}
