// Stand-in for the jangod template library (net.asfun.jangod), which no registry serves:
// renders a UTF-8 template file, replacing {% tag args %} with the output of the tag registered in
// TagLibrary and {{ name }} with the variable of that name (empty when unset). Values are inserted
// as they are, without escaping. No loops, conditions or filters.
package net.asfun.jangod.template;

import net.asfun.jangod.lib.Tag;
import net.asfun.jangod.lib.TagLibrary;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateEngine {

    private static final Pattern NODE = Pattern.compile("\\{%\\s*(\\w+)(.*?)%\\}|\\{\\{\\s*(\\w+)\\s*\\}\\}", Pattern.DOTALL);

    private final String templateDir;

    /** Template names given to process() are looked up in this directory. */
    public TemplateEngine(String templateDir) {
        this.templateDir = templateDir;
    }

    public String process(String templateName, Map<String, Object> bindings) throws IOException {
        File file = new File(templateDir, templateName);
        return render(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), bindings);
    }

    /** Throws IllegalArgumentException for a tag that TagLibrary doesn't know. */
    public String render(String template, Map<String, Object> bindings) {
        Matcher m = NODE.matcher(template);
        StringBuilder out = new StringBuilder(template.length());
        int last = 0;
        while (m.find()) {
            out.append(template, last, m.start());
            if (m.group(1) != null) {
                Tag tag = TagLibrary.getTag(m.group(1));
                if (tag == null) {
                    throw new IllegalArgumentException("unknown tag: " + m.group(1));
                }
                out.append(tag.interpret(m.group(2).trim(), bindings));
            } else {
                Object value = bindings.get(m.group(3));
                if (value != null) {
                    out.append(value);
                }
            }
            last = m.end();
        }
        out.append(template, last, template.length());
        return out.toString();
    }
}
