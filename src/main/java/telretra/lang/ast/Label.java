package telretra.lang.ast;

/**
 * A statement label, attached by {@link LabeledStatement}: {@code identifier :},
 * {@code case e :}, or {@code default :}. Each form carries its own {@code attributes}.
 */
public sealed interface Label extends BlockItem
		permits IdentifierLabel, CaseLabel, DefaultLabel {

	/**
	 * Returns the label's {@code attributes}, whatever the form.
	 *
	 * @return the attribute specifiers
	 */
	java.util.List<AttributeSpecifier> attributes();
}
