package telretra.content.pack;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import tools.jackson.databind.JsonNode;

/**
 * A position in a JSON document with its JSON Pointer, reading values and
 * failing with a {@link BindException} at the pointer of the faulty value.
 */
final class JsonCursor {

	private final JsonNode node;
	private final String pointer;

	private JsonCursor(JsonNode node, String pointer) {
		this.node = node;
		this.pointer = pointer;
	}

	/** The cursor on a whole document, at the empty pointer. */
	static JsonCursor root(JsonNode document) {
		return new JsonCursor(document, "");
	}

	/** The JSON Pointer of this value. */
	String pointer() {
		return pointer;
	}

	/** A required member of this object. */
	JsonCursor field(String name) {
		return optionalField(name)
				.orElseThrow(() -> new BindException(pointer, "Missing field '" + name + "'"));
	}

	/** A member of this object; absent or {@code null} members are empty. */
	Optional<JsonCursor> optionalField(String name) {
		if (!node.isObject())
			throw new BindException(pointer, "Expected an object");
		JsonNode member = node.get(name);
		if (member == null || member.isNull())
			return Optional.empty();
		return Optional.of(new JsonCursor(member, child(name)));
	}

	int integer() {
		if (!node.isIntegralNumber() || !node.canConvertToInt())
			throw new BindException(pointer, "Expected an integer");
		return node.intValue();
	}

	long longInteger() {
		if (!node.isIntegralNumber() || !node.canConvertToLong())
			throw new BindException(pointer, "Expected an integer");
		return node.longValue();
	}

	String string() {
		if (!node.isString())
			throw new BindException(pointer, "Expected a string");
		return node.stringValue();
	}

	boolean bool() {
		if (!node.isBoolean())
			throw new BindException(pointer, "Expected a boolean");
		return node.booleanValue();
	}

	/** An optional boolean member, {@code otherwise} when absent. */
	boolean boolOr(String name, boolean otherwise) {
		return optionalField(name).map(JsonCursor::bool).orElse(otherwise);
	}

	/** An optional integer member, {@code otherwise} when absent. */
	int integerOr(String name, int otherwise) {
		return optionalField(name).map(JsonCursor::integer).orElse(otherwise);
	}

	/** This array, each element read by {@code element}. */
	<T> List<T> list(Function<JsonCursor, T> element) {
		List<T> values = new ArrayList<>();
		for (JsonCursor cursor : elements())
			values.add(element.apply(cursor));
		return values;
	}

	/** An optional array member, empty when absent. */
	<T> List<T> listOr(String name, Function<JsonCursor, T> element) {
		return optionalField(name).map((cursor) -> cursor.list(element)).orElse(List.of());
	}

	/**
	 * This string read by {@code parser}; an {@link IllegalArgumentException}
	 * from the parser becomes a bind error here.
	 */
	<T> T parse(Function<String, T> parser) {
		String text = string();
		return build(() -> parser.apply(text));
	}

	/**
	 * The value {@code builder} makes; an {@link IllegalArgumentException} it
	 * throws becomes a bind error here, a bind error from deeper keeps its own
	 * pointer.
	 */
	<T> T build(Supplier<T> builder) {
		try {
			return builder.get();
		} catch (BindException deeper) {
			throw deeper;
		} catch (IllegalArgumentException invalid) {
			throw new BindException(pointer,
					invalid.getMessage() == null ? "Invalid value" : invalid.getMessage());
		}
	}

	/** The members of this object, in document order. */
	List<Map.Entry<String, JsonCursor>> properties() {
		if (!node.isObject())
			throw new BindException(pointer, "Expected an object");
		List<Map.Entry<String, JsonCursor>> members = new ArrayList<>();
		for (Map.Entry<String, JsonNode> member : node.properties())
			members.add(new AbstractMap.SimpleImmutableEntry<>(member.getKey(),
					new JsonCursor(member.getValue(), child(member.getKey()))));
		return members;
	}

	/** The elements of this array. */
	List<JsonCursor> elements() {
		if (!node.isArray())
			throw new BindException(pointer, "Expected an array");
		List<JsonCursor> elements = new ArrayList<>();
		for (int i = 0; i < node.size(); i++)
			elements.add(new JsonCursor(node.get(i), pointer + "/" + i));
		return elements;
	}

	/** The pointer of a member, escaped as RFC 6901 asks. */
	private String child(String name) {
		return pointer + "/" + name.replace("~", "~0").replace("/", "~1");
	}

	/** A value that cannot be bound, with the JSON Pointer of that value. */
	static final class BindException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private final String pointer;

		BindException(String pointer, String message) {
			super(message);
			this.pointer = pointer;
		}

		String pointer() {
			return pointer;
		}
	}
}
