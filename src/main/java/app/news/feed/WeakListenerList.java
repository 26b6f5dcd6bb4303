/*
 * Holds listeners through weak references so registering does not keep them alive; forEachLive
 * visits each still-reachable listener in insertion order and prunes references whose target was
 * collected.
 */
package app.news.feed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeakListenerList<T> {
    public List<WeakReference<T>> references = new ArrayList<WeakReference<T>>();

    /**
     * Compares by identity, so an equal but distinct object stays registered, while a null payload
     * removes every cleared reference.
     */
    public void remove(T payload) {
        Iterator<WeakReference<T>> iterator = references.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == payload) {
                iterator.remove();
            }
        }
    }

    public interface ItemVisitor<T> {
        void visit(T item);
    }

    public void forEachLive(ItemVisitor<T> itemVisitor) {
        List<WeakReference<T>> toDelete = new ArrayList<WeakReference<T>>();
        // Collect the cleared references first and remove them after iterating,
        // so the list is not modified while it is being walked
        for (WeakReference<T> ref : references) {
            T item = ref.get();
            if (item == null) {
                toDelete.add(ref);
            } else {
                itemVisitor.visit(item);
            }
        }
        references.removeAll(toDelete);
        toDelete.clear();
    }
}
