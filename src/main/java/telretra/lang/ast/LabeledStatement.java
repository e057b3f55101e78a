package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A labeled statement: one of the {@link Label} forms ({@code identifier :},
 * {@code case e :}, {@code default :}), attached to the statement it labels.
 */
public record LabeledStatement(Span span, Label label,
		Statement statement) implements Statement {

	@Override
	public java.util.List<? extends AstNode> children() {
		// Both parts are required, so there are always exactly two children: the label, then the
		// statement.
		return java.util.List.of(label, statement);
	}
}
