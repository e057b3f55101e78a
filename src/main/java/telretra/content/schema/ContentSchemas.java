/*
 * Loads the common schema and every kind's JSON Schema text from the classpath, registers them all
 * with a Draft 2020-12 registry under their identifiers, and resolves one schema per kind in the
 * constructor. Validation runs a document against its kind's schema and turns each error into a
 * sorted, immutable list of content problems tagged with the file and the JSON pointer. The raw
 * schema text stays available through the source accessors.
 */
package telretra.content.schema;

import com.networknt.schema.Schema;
import com.networknt.schema.SchemaLocation;
import com.networknt.schema.SchemaRegistry;
import com.networknt.schema.SchemaRegistryConfig;
import com.networknt.schema.SpecificationVersion;
import com.networknt.schema.path.PathType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import telretra.content.ContentProblem;

import tools.jackson.databind.JsonNode;

public final class ContentSchemas {
    private static final String COMMON_SCHEMA = "common.schema.json";
    /**
     * Filled in the constructor with one entry per ContentKind, resolved from the registry by
     * schema identifier.
     */
    private final Map<ContentKind, Schema> schemas = new EnumMap<>(ContentKind.class);
    /**
     * Keyed by schema identifier and including the common schema. Map.copyOf detaches it from the
     * loader's map.
     */
    private final Map<String, String> sources;

    private ContentSchemas(Map<String, String> sources, SchemaRegistry registry) {
        this.sources = Map.copyOf(sources);
        for (ContentKind kind : ContentKind.values()) {
            schemas.put(kind, registry.getSchema(SchemaLocation.of(kind.schemaId())));
        }
    }

    public static ContentSchemas load() {
        Map<String, String> sources = new LinkedHashMap<>();
        // The common schema goes in first under its own identifier, so the registry holds its text
        // alongside the kind schemas.
        sources.put(ContentKind.SCHEMA_ID_BASE + COMMON_SCHEMA,
                readResource(ContentKind.SCHEMA_RESOURCE_BASE + COMMON_SCHEMA));
        for (ContentKind kind : ContentKind.values()) {
            sources.put(kind.schemaId(), readResource(kind.schemaResource()));
        }
        SchemaRegistryConfig config = SchemaRegistryConfig.builder()
                .pathType(PathType.JSON_POINTER)
                .locale(Locale.ENGLISH)
                .build();
        SchemaRegistry registry = SchemaRegistry.withDefaultDialect(
                SpecificationVersion.DRAFT_2020_12, builder -> builder
                        .schemaRegistryConfig(config)
                        .schemas(sources));
        return new ContentSchemas(sources, registry);
    }

    public String source(ContentKind kind) {
        String text = sources.get(kind.schemaId());
        if (text == null) {
            throw new IllegalStateException("No schema source for " + kind);
        }
        return text;
    }

    public String commonSource() {
        String text = sources.get(ContentKind.SCHEMA_ID_BASE + COMMON_SCHEMA);
        if (text == null) {
            throw new IllegalStateException("No common schema source");
        }
        return text;
    }

    public List<ContentProblem> validate(ContentKind kind, String file, JsonNode document) {
        Schema schema = schemas.get(kind);
        if (schema == null) {
            throw new IllegalStateException("No schema for " + kind);
        }
        List<ContentProblem> problems = new ArrayList<>();
        for (com.networknt.schema.Error error : schema.validate(document)) {
            String pointer = error.getInstanceLocation().toString();
            String message = describe(error);
            problems.add(ContentProblem.error(file, pointer, message));
        }
        // Sorting with ContentProblem.ORDER makes the returned order independent of the order in
        // which the validator reports errors.
        problems.sort(ContentProblem.ORDER);
        return List.copyOf(problems);
    }

    /**
     * Drops a leading "location: " when the message starts with it, then prefixes the keyword.
     * Example: keyword required at /name with the message "/name: missing" becomes "Schema
     * required: missing".
     */
    private static String describe(com.networknt.schema.Error error) {
        String message = error.getMessage();
        String prefix = error.getInstanceLocation().toString() + ": ";
        if (message.startsWith(prefix)) {
            message = message.substring(prefix.length());
        }
        return "Schema " + error.getKeyword() + ": " + message;
    }

    private static String readResource(String resource) {
        try (InputStream stream = ContentSchemas.class.getClassLoader().getResourceAsStream(resource)) {
            // A missing resource makes load fail with IllegalStateException instead of leaving a
            // kind without its text.
            if (stream == null) {
                throw new IllegalStateException("Missing schema resource " + resource);
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read schema resource " + resource, e);
        }
    }
}
