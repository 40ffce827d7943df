// Stand-in for the host platform's class: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
