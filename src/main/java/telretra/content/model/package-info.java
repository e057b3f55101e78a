@NullMarked
package telretra.content.model;

import org.jspecify.annotations.NullMarked;
