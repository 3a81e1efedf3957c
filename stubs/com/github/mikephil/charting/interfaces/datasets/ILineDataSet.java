// Stand-in for MPAndroidChart 3 (not served): the dataset interface, with the members the app calls.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
    void clear();

    boolean isVisible();
}
