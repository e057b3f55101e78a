package telretra.lang.ast;

/**
 * An item allowed at the top level of a translation unit: a declaration or a function
 * definition.
 */
public sealed interface ExternalDeclaration extends AstNode permits Declaration, FunctionDefinition {
}
