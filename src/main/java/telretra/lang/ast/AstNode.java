package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/**
 * A node of the syntax tree. Every node is a record with its source {@link #span()} and its
 * {@link #children()} in source order.
 */
public sealed interface AstNode
        permits AbstractDeclarator, Attribute, AttributeArgumentClause, AttributeSpecifier, BlockItem,
        DeclarationSpecifier, DeclarationSpecifiers, Declarator, Designation, Designator,
        EnumTypeSpecifier, Enumerator, Expression, ExternalDeclaration, GenericAssociation, Identifier,
        InitDeclarator, Initializer, InitializerListEntry, MemberDeclaration, MemberDeclarator,
        ParameterDeclaration, ParameterTypeList, SpecifierQualifierList, Statement, TranslationUnit,
        TypeName {

    /** The source text this node covers. */
    Span span();

    /** The direct child nodes, in source order. */
    List<? extends AstNode> children();
}
