package telretra.lang.sema;

import telretra.lang.ast.AstNode;

/** Pending node for iterative dump traversal. */
record Pending(AstNode node, int depth) {}
