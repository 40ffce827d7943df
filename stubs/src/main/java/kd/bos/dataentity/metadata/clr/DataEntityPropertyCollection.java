// Stand-in for the host platform's class: the properties of a type, found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty property) {
        byName.put(property.getName(), property);
        return super.add(property);
    }

    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }

    @Override
    public String toString() {
        return stream().map(IDataEntityProperty::getName).collect(Collectors.joining(",", "[", "]"));
    }
}
