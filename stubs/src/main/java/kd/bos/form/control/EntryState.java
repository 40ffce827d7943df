// Stand-in for the host platform's class: the state of an entry grid (its selected rows).
package kd.bos.form.control;

public class EntryState {

    public int[] getSelectedRows() {
        throw new UnsupportedOperationException("form stand-in: business-type issue");
    }
}
