package telretra.lang.ast;

/** A statement (C23 6.8). */
public sealed interface Statement extends AstNode
        permits LabeledStatement, UnlabeledStatement {}
