package plugins.lorawanutil;

import drivers.lorawan.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

// labels and order (by id) of a gateways/devices list
abstract class ListWrapper<T extends Entity> {

    abstract String getLabel(T e, String listId);

    List<T> sort(Collection<T> list) {
        List<T> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparing((T e) -> e.id));
        return sorted;
    }

}
