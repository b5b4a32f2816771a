/*
 * Null counts as empty, and an index is valid only for a non-null list with 0 <= index < size, so
 * an empty list accepts no index.
 */
package jp.co.solnevan.mtl.camerancollage.task;

import java.util.Collection;
import java.util.List;

/**
 * null を空として扱う配列・コレクションの判定
 */
public class CollectionUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isIndexValid(List<?> list, int index) {
        return list != null && index >= 0 && index < list.size();
    }
}
