/*
 * Orders map entries by comparing their keys as strings in natural lexicographic order.
 */
package app.data;

import java.util.Comparator;
import java.util.Map;

public class EntryKeyComparator implements Comparator {

    public EntryKeyComparator(KeyConfig config) {

    }

    @Override
    public int compare(Object o1, Object o2) {
        Map.Entry entry1 = (Map.Entry) o1;
        Map.Entry entry2 = (Map.Entry) o2;
        // Each argument must be a Map.Entry with a non-null String key, or a cast or compareTo
        // throws.
        return ((String) entry1.getKey()).compareTo((String) entry2.getKey());
    }
}
