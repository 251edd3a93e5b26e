// Part of the stand-in for the app's weather backend: reads the app's settings JSON (def_json_settings).
package weatherserver;

import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The "wunderground_definition" of the app's settings JSON, read from the same Android resource
 * the app uses: separators, section order (data_struct) and the column index of every field.
 * Replies are laid out from it, so the layout is defined in one place only.
 */
final class Definition {
    private static final String STR = "\"((?:[^\"\\\\]|\\\\.)*)\"";  // a JSON string, group 1 = its escaped text
    final String json;
    final List<String> sections = new ArrayList<>();
    final Map<String, Map<String, Integer>> columns = new LinkedHashMap<>();
    private final String topicSep, fieldSep;

    static Definition load(Path xmlFile) throws Exception {
        NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(xmlFile.toFile()).getElementsByTagName("string");
        for (int i = 0; i < strings.getLength(); i++) {
            Element e = (Element) strings.item(i);
            if (e.getAttribute("name").equals("def_json_settings")) return new Definition(aaptUnescape(e.getTextContent()));
        }
        throw new IllegalArgumentException("no <string name=\"def_json_settings\"> in " + xmlFile);
    }

    /** Undoes the Android resource escapes (\" \' \\ \n \t \\uXXXX); unescaped double quotes are dropped, as aapt does. */
    static String aaptUnescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') continue;
            if (c != '\\' || i + 1 == s.length()) { b.append(c); continue; }
            char n = s.charAt(++i);
            if (n == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
        }
        return b.toString().strip().replaceAll("\\s*\\R\\s*", " ");
    }

    /** Reads the flat structure the app expects; sections are objects of "field": index. */
    Definition(String json) {
        this.json = json;
        if (json.contains("#")) throw new IllegalArgumentException("settings JSON must not contain '#' (it ends the reply's hash)");
        if (!json.contains("\"wunderground_definition\"")) throw new IllegalArgumentException("no wunderground_definition");
        topicSep = literal(unquote(find("\"topic_separator\"\\s*:\\s*" + STR, json, "topic_separator")));
        fieldSep = literal(unquote(find("\"field_separator\"\\s*:\\s*" + STR, json, "field_separator")));
        Matcher names = Pattern.compile(STR).matcher(find("\"data_struct\"\\s*:\\s*\\[([^\\]]*)\\]", json, "data_struct"));
        while (names.find()) {
            String name = unquote(names.group(1));
            String body = find("\"" + Pattern.quote(name) + "\"\\s*:\\s*\\{([^{}]*)\\}", json, "section " + name);
            Map<String, Integer> idx = new LinkedHashMap<>();
            for (Matcher m = Pattern.compile(STR + "\\s*:\\s*(\\d+)").matcher(body); m.find(); ) idx.put(unquote(m.group(1)), Integer.parseInt(m.group(2)));
            // The app reads a table section as rows of (number of keys) cells, so indexes must be 0..n-1.
            if (!new TreeSet<>(idx.values()).equals(IntStream.range(0, idx.size()).boxed().collect(Collectors.toSet())))
                throw new IllegalArgumentException("section " + name + ": indexes must be 0.." + (idx.size() - 1) + ", each once");
            sections.add(name);
            columns.put(name, idx);
        }
    }

    private static String find(String regex, String text, String what) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) throw new IllegalArgumentException("settings JSON: cannot read " + what);
        return m.group(1);
    }

    private static String unquote(String jsonText) {
        return jsonText.replaceAll("\\\\(.)", "$1");
    }

    /** The text a separator regex matches, e.g. "\\|" gives "|"; rejects what the protocol cannot carry. */
    private static String literal(String regex) {
        String lit = regex.length() == 2 && regex.charAt(0) == '\\' ? regex.substring(1) : regex;
        if (lit.isEmpty() || lit.contains("#") || lit.contains(",") || !Arrays.equals(("a" + lit + "b").split(regex, -1), new String[] {"a", "b"}))
            throw new IllegalArgumentException("unsupported separator: " + regex);
        return lit;
    }

    /**
     * Joins the sections in data_struct order. A value is a Map (one record) or a List of Maps
     * (rows); a field the definition lists but the data lacks stays empty, extra data is ignored.
     */
    @SuppressWarnings("unchecked")
    String layout(Map<String, Object> data) {
        StringJoiner topics = new StringJoiner(topicSep);
        for (String section : sections) {
            Object v = data.get(section);
            List<Map<String, String>> rows = v instanceof List ? (List<Map<String, String>>) v : v == null ? List.of() : List.of((Map<String, String>) v);
            StringJoiner fields = new StringJoiner(fieldSep);
            for (Map<String, String> row : rows) {
                String[] cells = new String[columns.get(section).size()];
                columns.get(section).forEach((f, i) -> cells[i] = row.getOrDefault(f, ""));
                for (String c : cells) {
                    if (c.contains(topicSep) || c.contains(fieldSep) || c.contains("#") || c.contains("\n"))
                        throw new IllegalStateException(section + ": value holds a separator: " + c);
                    fields.add(c);
                }
            }
            topics.add(fields.toString());
        }
        return topics.toString();
    }
}
