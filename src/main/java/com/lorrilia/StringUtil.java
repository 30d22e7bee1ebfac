/*
 * Joins list items with glue: [a, b] and "," give "a,b".
 */
package com.lorrilia;

import java.util.List;

import lorrilia.ArrayUtil;

public class StringUtil {

    public static String join(List items, String glue) {
        return ArrayUtil.implode(items.toArray(), glue);
    }
}
