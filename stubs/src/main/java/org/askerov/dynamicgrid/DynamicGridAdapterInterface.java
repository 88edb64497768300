// Stand-in for DynamicGrid's DynamicGridAdapterInterface: an adapter whose items can be reordered
// in a grid of known column count.
package org.askerov.dynamicgrid;

public interface DynamicGridAdapterInterface {

    int getColumnCount();

    void reorderItems(int originalPosition, int newPosition);
}
