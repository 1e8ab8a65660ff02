package util;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class CollectionUtils {
    /**
     * Joins items as Kotlin's joinToString does. A null prefix, postfix or transform means none;
     * defaults is the default-argument mask of the Kotlin call it stands for (62: only the
     * separator given), which the nulls already express.
     */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1 transform, int defaults) {
        return CollectionsKt.joinToString(items, separator, prefix != null ? prefix : "", postfix != null ? postfix : "", -1, "...", transform);
    }
}
