@NullMarked
package telretra.editor.report;

import org.jspecify.annotations.NullMarked;
