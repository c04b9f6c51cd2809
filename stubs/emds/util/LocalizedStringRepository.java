// Stands in for the integration platform: its string table is not here, so a text is its own key.
package emds.util;

public class LocalizedStringRepository {

    public static String get(String key) {
        return key;
    }

    /**
     * The key with each argument filled into its {0}, {1}, ...
     */
    public static String get(String key, Object[] args) {
        String text = key;
        for (int i = 0; i < args.length; i++)
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        return text;
    }
}
