@NullMarked
package telretra.editor.client;

import org.jspecify.annotations.NullMarked;
