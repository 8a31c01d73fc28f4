/*
 * Part of the backend replacement (see Backend): the in-memory store, loaded from seed.json. Each
 * table is a list of rows; a row is a map of the JSON keys that the app reads.
 */
package backend;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Store {

    private final Map<String, Object> tables;

    Store() {
        tables = read("/seed.json");
    }

    /** Adds the tables of a part of the API's own seed file (seed-<part>.json beside seed.json). */
    @SuppressWarnings("unchecked")
    void load(String resource) {
        for (Map.Entry<String, Object> entry : read(resource).entrySet()) {
            Object existing = tables.get(entry.getKey());
            if (existing instanceof List) ((List<Object>) existing).addAll((List<Object>) entry.getValue());
            else tables.put(entry.getKey(), entry.getValue());
        }
    }

    private static Map<String, Object> read(String resource) {
        try (InputStream in = Store.class.getResourceAsStream(resource)) {
            return Backend.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The rows of a table, created empty when the seed has none. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> table(String name) {
        return (List<Map<String, Object>>) tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** A seed value that is not a table, such as a setting or a list of labels. */
    @SuppressWarnings("unchecked")
    public <T> T value(String name) {
        return (T) tables.get(name);
    }

    public void set(String name, Object value) {
        tables.put(name, value);
    }

    /** The first row whose field has this value (compared as text), or null. */
    public synchronized Map<String, Object> find(String table, String field, Object value) {
        for (Map<String, Object> row : table(table)) {
            if (same(row.get(field), value)) return row;
        }
        return null;
    }

    /** The rows whose field has this value (compared as text). */
    public synchronized List<Map<String, Object>> all(String table, String field, Object value) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            if (same(row.get(field), value)) rows.add(row);
        }
        return rows;
    }

    /** Adds a row under the next free id of the given id field and returns that id. */
    public long insert(String table, String idField, Map<String, Object> row) {
        long id = 1;
        for (Map<String, Object> existing : table(table)) {
            id = Math.max(id, ((Number) existing.get(idField)).longValue() + 1);
        }
        row.put(idField, id);
        table(table).add(row);
        return id;
    }

    static boolean same(Object a, Object b) {
        return Objects.equals(text(a), text(b));
    }

    /** A value as text; a whole number reads the same whether it came as 2, 2.0 or "2.0". */
    static String text(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        String text = value == null ? null : String.valueOf(value);
        return text != null && text.matches("-?\\d+\\.0") ? text.substring(0, text.length() - 2) : text;
    }
}
