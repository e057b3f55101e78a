package telretra.lang.sema;

/**
 * The linkage of an identifier (C17 6.2.2): whether declarations in other translation units
 * ({@link #EXTERNAL}), only in this one ({@link #INTERNAL}), or none ({@link #NONE}) refer to the
 * same entity.
 */
public enum Linkage {
  EXTERNAL,
  INTERNAL,
  NONE
}
