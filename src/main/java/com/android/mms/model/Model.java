/*
 * Keeps a list of observers, each at most once, and calls each on a change in the order they
 * registered.
 */
package com.android.mms.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of an MMS slideshow that tells its observers when it changes.
 */
public class Model {
    /** Told of a change of model; dataChanged when its content changed, not only its state. */
    public interface ModelChangedObserver {
        void onModelChanged(Model model, boolean dataChanged);
    }

    private final List<ModelChangedObserver> observers = new ArrayList<ModelChangedObserver>();

    public void registerModelChangedObserver(ModelChangedObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterModelChangedObserver(ModelChangedObserver observer) {
        observers.remove(observer);
    }

    protected void notifyModelChanged(boolean dataChanged) {
        // Iterating over a copy lets an observer register or unregister during its callback
        // without breaking the loop; such changes take effect from the next notification.
        for (ModelChangedObserver observer : new ArrayList<ModelChangedObserver>(observers)) {
            observer.onModelChanged(this, dataChanged);
        }
    }
}
