package lorrilia;

public class ArrayUtil {

    /**
     * Joins the items' text with the glue between them: {"a", "b"} with " , " gives "a , b".
     */
    public static String implode(Object[] items, String glue) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                text.append(glue);
            }
            text.append(items[i]);
        }
        return text.toString();
    }
}
