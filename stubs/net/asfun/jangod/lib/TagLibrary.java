// Stand-in for the jangod template library (net.asfun.jangod), which no registry serves:
// the process-wide table of custom tags that templates may call.
package net.asfun.jangod.lib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TagLibrary {

    private static final Map<String, Tag> tags = new ConcurrentHashMap<>();

    /** A tag added under a name already taken replaces the earlier one. */
    public static void addTag(Tag tag) {
        tags.put(tag.getName(), tag);
    }

    /** Null when no tag has that name. */
    public static Tag getTag(String name) {
        return tags.get(name);
    }
}
