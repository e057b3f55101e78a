package telretra.i18n;

/**
 * A message catalogue, or one of its patterns, that cannot be read: bad JSON, a
 * non-string value, an invalid key or locale, or a malformed pattern.
 */
public class CatalogueFormatException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what is wrong, and where
	 */
	public CatalogueFormatException(String message) {
		super(message);
	}

	/**
	 * @param message what is wrong, and where
	 * @param cause the underlying failure
	 */
	public CatalogueFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
