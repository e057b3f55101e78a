/**
 * Every type in this package is non-null unless marked nullable.
 */
@NullMarked
package telretra.content.schema;

import org.jspecify.annotations.NullMarked;

/**
 * JSON Schema validation for the content pipeline.
 */
