/*
 * Enumerates three linkage kinds: none, internal and external.
 */
package telretra.lang.ir;

public enum IrLinkage {
	NONE,
	INTERNAL,
	EXTERNAL
}
