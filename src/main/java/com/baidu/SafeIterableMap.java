/*
 * Insertion-ordered map kept as a doubly linked list of unmodifiable Node entries, with linear key
 * lookup in find and constant-time append in put. Every iterator handed out is registered in a
 * weak map, and remove tells each live one through SupportRemove before unlinking the node, so
 * iteration survives removals made while it runs. Ascending and descending iterators share
 * ListIterator and stop at the node that was the end when they were created, while
 * IteratorWithAdditions follows live next links and so also reaches entries added later.
 */
package com.baidu;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * LinkedHashMap - like structure, which provides O(1) addition
 * and has O(1) {@link #eldest} and {@link #newest}.
 */
public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {
    // Iterators told about removals; held weakly.
    private WeakHashMap<SupportRemove<K, V>, Boolean> iterators = new WeakHashMap<SupportRemove<K, V>, Boolean>();
    /**
     * head is the eldest entry and tail the newest; both are null when the map is empty.
     */
    private Node<K, V> head, tail;
    /**
     * Kept in step by put and remove; equals compares it before walking the entries.
     */
    private int size = 0;

    /**
     * Returns an iterator that stays valid when entries are removed and also
     * visits entries added while iterating.
     */
    public SafeIterableMap<K, V>.IteratorWithAdditions supportRemoveIterator() {
        IteratorWithAdditions iterator = new IteratorWithAdditions();
        // Only the key matters; the weak map lets iterators that are no longer reachable drop out
        // without being unregistered.
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Returns a head element (eldest) without removing it.
     */
    public Map.Entry<K, V> eldest() {
        return head;
    }

    /**
     * Returns a tail element (newest) without removing it.
     */
    public Map.Entry<K, V> newest() {
        return tail;
    }

    /**
     * Finds a node by its key.
     */
    protected Node<K, V> find(K key) {
        for (Node<K, V> node = head; node != null; node = node.next) {
            // A linear walk from the eldest entry, so lookup costs O(n).
            if (node.key.equals(key)) return node;
        }
        return null;
    }

    /**
     * Adds an entry.
     */
    protected Node<K, V> put(K key, V val) {
        // No duplicate check is made here; putIfAbsent runs find first.
        Node<K, V> newNode = new Node<K, V>(key, val);
        size++;
        if (tail == null) {
            tail = head = newNode;
            return newNode;
        }

        tail.next = newNode;
        newNode.prev = tail;
        tail = newNode;
        return newNode;
    }

    /**
     * Returns an iterator which iterates the map in descending (from newest to
     * eldest) order.
     */
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        // Walks from the newest node back to the eldest, which is the end it stops at.
        DescendingIterator<K, V> dit = new DescendingIterator<K, V>(tail, head);
        iterators.put(dit, false);
        return dit;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof SafeIterableMap)) return false;

        SafeIterableMap that = (SafeIterableMap) obj;
        // Entries are compared pairwise in order, so equal pairs added in a different order make
        // the maps unequal.
        if (size() != that.size()) return false;
        Iterator<Map.Entry<K, V>> thisIt = iterator();
        Iterator thatIt = that.iterator();
        while (thisIt.hasNext() && thatIt.hasNext()) {
            Map.Entry<K, V> next = thisIt.next();
            Object obj2 = thatIt.next();
            if ((next == null && obj2 != null)
                    || (next != null && !next.equals(obj2))) {
                return false;
            }
        }
        // Equal only if both iterators ran out together.
        return !thisIt.hasNext() && !thatIt.hasNext();
    }

    /**
     * Returns an iterator which iterates this map in ascending (from eldest to newest)
     * order.
     */
    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator<K, V> iterator = new AscendingIterator<K, V>(head, tail);
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * If entry with key {@code key} is in a map, method returns its value.
     * If not, {@code v} will be put and {@code null} is returned.
     */
    public V putIfAbsent(K key, V v) {
        // Example: with a=1 present, putIfAbsent(a, 2) returns 1 and leaves the map unchanged;
        // putIfAbsent(b, 2) appends b=2 and returns null.
        Node<K, V> entry = find(key);
        if (entry != null) return entry.value;

        put(key, v);
        return null;
    }

    /**
     * Removes an entry from a map.
     */
    public V remove(K key) {
        Node<K, V> toRemove = find(key);
        if (toRemove == null) return null;

        size--;
        // Iterators are told before unlinking, because they step past the node using its prev and
        // next links, which are cleared below.
        if (!iterators.isEmpty()) {
            for (SupportRemove<K, V> iter : iterators.keySet()) {
                iter.supportRemove(toRemove);
            }
        }

        // A node with no prev is the head, so the head moves to its successor; likewise a node
        // with no next moves the tail back.
        if (toRemove.prev != null) {
            toRemove.prev.next = toRemove.next;
        } else {
            head = toRemove.next;
        }

        if (toRemove.next != null) {
            toRemove.next.prev = toRemove.prev;
        } else {
            tail = toRemove.prev;
        }

        // Clearing the links keeps the removed node from holding its neighbours.
        toRemove.next = null;
        toRemove.prev = null;
        return toRemove.value;
    }

    public int size() {
        return size;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next().toString());
            if (iterator.hasNext()) builder.append(", ");
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * An entry whose key and value never change; setValue always throws, and equality compares
     * both key and value.
     */
    static class Node<K, V> implements Map.Entry<K, V> {
        final K key;
        final V value;
        Node<K, V> next, prev;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof Node)) return false;

            Node node = (Node) obj;
            return key.equals(node.key) && value.equals(node.value);
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    interface SupportRemove<K, V> {
        void supportRemove(Node<K, V> node);
    }

    /**
     * Base class for composing default iterators used in this class.
     * Iterators composed with this class will iterate elements in "increasing"
     * order, but "iteration in increasing order" is a logical order, which is
     * determined by {@link #nextNode(SafeIterableMap.Node)} and
     * {@link #backwardNode(SafeIterableMap.Node)} realization.
     */
    private static abstract class ListIterator<K, V> implements SupportRemove<K, V>, Iterator<Map.Entry<K, V>> {
        Node<K, V> end;
        Node<K, V> cursor;

        ListIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            end = expectedEnd;
            cursor = start;
        }

        private Node<K, V> forwardNode() {
            // Returns null once the cursor sits on the end node, which ends iteration; a null end
            // marks an iterator emptied by removals.
            if (cursor == end || end == null) return null;
            return nextNode(cursor);
        }

        abstract Node<K, V> nextNode(Node<K, V> node);

        abstract Node<K, V> backwardNode(Node<K, V> node);

        @Override
        public void supportRemove(Node<K, V> entry) {
            // Removing the node that is both cursor and end leaves nothing to visit, so the
            // iterator is emptied.
            if (end == entry && entry == cursor) {
                cursor = null;
                end = null;
            }

            // The end is moved first so forwardNode below compares against the new end: ascending
            // over A, B, C with cursor B, removing C makes B the end, and iteration stops after B.
            if (end == entry) end = backwardNode(end);
            if (cursor == entry) cursor = forwardNode();
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            // At the end this returns null rather than throwing.
            Node<K, V> result = cursor;
            cursor = forwardNode();
            return result;
        }
    }

    private static class DescendingIterator<K, V> extends ListIterator<K, V> {
        DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> nextNode(Node<K, V> node) {
            return node.prev;
        }

        @Override
        Node<K, V> backwardNode(Node<K, V> node) {
            return node.next;
        }
    }

    /**
     * Walks from the eldest node forward to the newest, which is the end it stops at.
     */
    static class AscendingIterator<K, V> extends ListIterator<K, V> {
        AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> nextNode(Node<K, V> node) {
            return node.next;
        }

        @Override
        Node<K, V> backwardNode(Node<K, V> node) {
            return node.prev;
        }
    }

    /**
     * An inner class so it can read the map's live head and see entries added after it was
     * created.
     */
    private class IteratorWithAdditions implements SupportRemove<K, V>, Iterator<Map.Entry<K, V>> {
        private Node<K, V> current;
        private boolean beforeStart = true;

        @Override
        public void supportRemove(Node<K, V> entry) {
            // Steps back to the removed node's predecessor so next() resumes at its successor;
            // removing the first visited node sets beforeStart again, and the walk restarts at the
            // new head.
            if (entry == current) {
                current = current.prev;
                beforeStart = current == null;
            }
        }

        @Override
        public boolean hasNext() {
            if (beforeStart) return head != null;
            // Reads the live next link, so entries appended during iteration are still visited.
            return current != null && current.next != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            if (beforeStart) {
                beforeStart = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }
    }

}
