/*
 * Parses a supporter service response body into a Gson object under strict size, depth and
 * encoding limits, then offers typed accessors that pull required fields out of that object. parse
 * decodes the bytes as strict UTF-8 and hands the text to read, which walks the token stream
 * recursively and enforces its limits as tokens arrive. The accessors run on the returned tree
 * afterwards. Runtime errors are rethrown as the single invalid() IOException, while checked
 * reader or decoder errors propagate as their own IOException.
 */
package dev.pelderex.arcanahub.supporter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Set;

final class SupporterJson {
    private SupporterJson() {
    }

    /**
     * The size check runs on the raw bytes before any decoding, so an oversize body is never read.
     * With REPORT, a malformed byte sequence makes decode throw instead of substituting a
     * replacement character.
     */
    static JsonObject parse(byte[] body, int maximumSize) throws IOException {
        if (body.length > maximumSize) throw invalid();
        try {
            String content = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body)).toString();
            try (JsonReader reader = new JsonReader(new StringReader(content))) {
                reader.setLenient(false);
                // Reading starts at depth 0, and the result must be a single object with nothing
                // after it, so a top-level array or string is rejected.
                JsonElement value = read(reader, 0);
                if (!value.isJsonObject() || reader.peek() != JsonToken.END_DOCUMENT) throw invalid();
                return value.getAsJsonObject();
            }
        } catch (RuntimeException exception) {
            throw invalid();
        }
    }

    /**
     * Builds the tree by hand so that each limit is checked as tokens arrive. Nesting beyond depth
     * 6, a repeated key, more than 20 keys in one object or more than 16 array elements all fail.
     * For example, objects inside an array inside the root are read at depth 2.
     */
    private static JsonElement read(JsonReader reader, int depth) throws IOException {
        if (depth > 6) throw invalid();
        return switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                JsonObject object = new JsonObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // The count is checked before adding, so the 21st key fails. A duplicate key
                    // fails instead of letting the later value win.
                    if (object.has(name) || object.size() >= 20) throw invalid();
                    object.add(name, read(reader, depth + 1));
                }
                reader.endObject();
                yield object;
            }
            case BEGIN_ARRAY -> {
                JsonArray array = new JsonArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    // The check comes before each add, so the 17th element fails.
                    if (array.size() >= 16) throw invalid();
                    array.add(read(reader, depth + 1));
                }
                reader.endArray();
                yield array;
            }
            case STRING -> new JsonPrimitive(reader.nextString());
            // Numbers keep their source text as BigDecimal, so large or decimal values are not
            // rounded through double before number() checks them.
            case NUMBER -> new JsonPrimitive(new BigDecimal(reader.nextString()));
            case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
            case NULL -> { reader.nextNull(); yield JsonNull.INSTANCE; }
            default -> throw invalid();
        };
    }

    /**
     * The key set must equal the given names exactly, so a missing or extra key fails. Set.of
     * throws on repeated names, so each name must be passed once.
     */
    static void fields(JsonObject value, String... names) throws IOException {
        if (!value.keySet().equals(Set.of(names))) throw invalid();
    }

    static JsonObject object(JsonObject value, String name) throws IOException {
        if (!value.has(name) || !value.get(name).isJsonObject()) throw invalid();
        return value.getAsJsonObject(name);
    }

    /**
     * Only a string value passes; a number or boolean under the same key fails. The limit counts
     * Java chars, and blank text fails unless allowEmpty is true. Any '<', '>' or ASCII control
     * character anywhere fails, and (?s) lets the match span line breaks.
     */
    static String text(JsonObject value, String name, int maximum, boolean allowEmpty) throws IOException {
        if (!value.has(name) || !value.get(name).isJsonPrimitive() || !value.getAsJsonPrimitive(name).isString())
            throw invalid();
        String text = value.get(name).getAsString();
        if (text.length() > maximum || (!allowEmpty && text.isBlank()) || text.matches("(?s).*[<>\\x00-\\x1f\\x7f].*"))
            throw invalid();
        return text;
    }

    static boolean bool(JsonObject value, String name) throws IOException {
        if (!value.has(name) || !value.get(name).isJsonPrimitive() || !value.getAsJsonPrimitive(name).isBoolean())
            throw invalid();
        return value.get(name).getAsBoolean();
    }

    /**
     * Only a numeric value that is a whole number within the inclusive range passes.
     * longValueExact throws for 2.5 or for values beyond long, and the catch turns that into
     * invalid(). A value written as 2.0 is accepted as 2.
     */
    static long number(JsonObject value, String name, long minimum, long maximum) throws IOException {
        if (!value.has(name) || !value.get(name).isJsonPrimitive() || !value.getAsJsonPrimitive(name).isNumber())
            throw invalid();
        try {
            long result = value.get(name).getAsBigDecimal().longValueExact();
            if (result < minimum || result > maximum) throw invalid();
            return result;
        } catch (RuntimeException exception) {
            throw invalid();
        }
    }

    /**
     * Returns rather than throws, so callers write throw invalid() and the compiler treats the
     * branch as ending.
     */
    static IOException invalid() {
        return new IOException("Invalid supporter service data");
    }
}
