// Stand-in for the jangod template library (net.asfun.jangod), which no registry serves:
// a custom tag that a template calls as {% name args %}.
package net.asfun.jangod.lib;

import java.util.Map;

public interface Tag {

    /** The name a template calls the tag by. */
    String getName();

    /**
     * Returns the text that replaces the tag. args is what follows the name inside {% %}, trimmed;
     * context holds the template's variables.
     */
    String interpret(String args, Map<String, Object> context);
}
