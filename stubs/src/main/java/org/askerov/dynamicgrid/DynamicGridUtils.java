// Stand-in for DynamicGrid's DynamicGridUtils: list reordering for the grid.
package org.askerov.dynamicgrid;

import java.util.List;

public final class DynamicGridUtils {

    private DynamicGridUtils() {
    }

    /**
     * Moves the element at originalPosition to newPosition; the elements between shift by one.
     */
    public static <T> void reorder(List<T> list, int originalPosition, int newPosition) {
        list.add(newPosition, list.remove(originalPosition));
    }
}
