// Stand-in for the host platform's class: the entity type of basedata.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
