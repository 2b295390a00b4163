package cn.ac.alvario.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A container class for store observers.
 * @hide
 */
public class ObservableContainer<T> {
    protected final ArrayList<T> mObservers = new ArrayList<>();

    /**
     * Get a list of observers. When you perform operations based on this list,
     * please be careful that the observer also calls the {@link #registerObserver(T)}
     * or {@link ObservableContainer#unregisterObserver(T)} method as it may cause a concurrent modify issue.
     * @return A copy of the list of observers
     */
    public List<T> getObservers() {
        // The copy is built under the lock, so callers can iterate it while other threads register
        // or unregister observers.
        List<T> list = new ArrayList<>();
        synchronized (mObservers) {
            int length = mObservers.size();
            for (int i = 0; i < length; i++) {
                T observer = mObservers.get(i);
                // registerObserver rejects null, so this check only matters for entries added
                // through getObserversDirect().
                if (observer != null) {
                    list.add(observer);
                }
            }
        }
        return list;
    }

    /**
     * Unsafe method, get a direct reference to the list of observers.
     * You can modify it directly to add, remove and clear but this is not recommended. Use only when absolutely necessary
     * @return a direct reference to the list of observers
     */
    public ArrayList<T> getObserversDirect() {
        // Every method here synchronizes on this list, so callers that change it directly should
        // hold its monitor too.
        return mObservers;
    }

    /**
     * Register a new observer
     * @param observer observer to add
     * @throws IllegalArgumentException The {@code observer} is null.
     */
    public void registerObserver(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            // Duplicates are not rejected, so the same observer added twice is stored and returned
            // twice.
            mObservers.add(observer);
        }
    }

    /**
     * Cancel a registered observer
     * @param observer observer to remove
     * @throws IllegalArgumentException The {@code observer} is null.
     */
    public void unregisterObserver(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            // Removes only the first entry equal to the observer. Removing one that is absent does
            // nothing.
            mObservers.remove(observer);
        }
    }

    /**
     * Clear the list of observers
     */
    public void unregisterAll() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }
}
