// Stand-in for the host platform's class: multi-language texts; here the given text, formatted when arguments come.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : MessageFormat.format(description, args);
    }
}
