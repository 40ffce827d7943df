// Stand-in for the host platform's class: the entity type of a sub-entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
