// Stand-in for the host platform's class: the entity a formula is evaluated on.
package kd.bos.entity.formula;

import kd.bos.entity.MainEntityType;

public class RowDataModel {

    public RowDataModel(String entityKey, MainEntityType entityType) {
    }
}
