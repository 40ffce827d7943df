// Stand-in for the host platform's class: an operation done on records of an entity, as the event centre sends it.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {

    private final String operation;

    private final List<String> businesskeys;

    public EntityEvent(String operation, List<String> businesskeys) {
        this.operation = operation;
        this.businesskeys = businesskeys;
    }

    public String getOperation() {
        return operation;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
