package cn.ac.alvario.utils;

import android.util.SparseArray;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A container class that uses soft references to store observers.
 * @hide
 */
public class SoftObservableContainer<T> {
    /**
     * Observers are held by soft references keyed by hashCode(). The garbage collector may drop
     * one that nothing else references strongly.
     */
    protected final SparseArray<SoftReference<T>> mObservers = new SparseArray<>();

    /**
     * Get a list of observers. When you perform operations based on this list,
     * please be careful that the observer also calls the {@link #registerObserver(T)}
     * or {@link #unregisterObserver(T)} method as it may cause a concurrent modify issue.
     * @return A copy of the list of observers
     */
    public List<T> getObservers() {
        List<T> list = new ArrayList<>();
        synchronized (mObservers) {
            int length = mObservers.size();
            for (int i = 0; i < length; i++) {
                // An entry whose observer was collected stays in the array with a null referent.
                // It is skipped here, not removed.
                T observer = mObservers.valueAt(i).get();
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
    public SparseArray<SoftReference<T>> getObserversDirect() {
        return mObservers;
    }

    /**
     * Register a new observer
     * @param observer observer to add
     * @throws IllegalArgumentException The {@code observer} is null.
     * @throws IllegalStateException The {@code observer} is already in the list.
     */
    public void registerObserver(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            // A slot whose referent was already collected counts as free and is overwritten below.
            SoftReference<T> ref = mObservers.get(observer.hashCode());
            if (ref != null && ref.get() != null) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            ref = new SoftReference<>(observer);
            mObservers.put(observer.hashCode(), ref);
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
            // The entry is matched by hashCode() alone, without comparing the stored referent.
            // Unregistering an unknown observer does nothing.
            SoftReference<T> ref = mObservers.get(observer.hashCode());
            if (ref == null) {
                return;
            }
            mObservers.remove(observer.hashCode());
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
