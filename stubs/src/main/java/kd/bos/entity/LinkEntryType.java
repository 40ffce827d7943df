// Stand-in for the host platform's class: the entity type of the link entry.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
