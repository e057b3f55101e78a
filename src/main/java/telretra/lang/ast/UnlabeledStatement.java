package telretra.lang.ast;

import java.util.List;

/**
 * A statement that carries no label: an expression statement, a primary block,
 * or a jump statement.
 */
public sealed interface UnlabeledStatement extends Statement, BlockItem
        permits ExpressionStatement, JumpStatement, PrimaryBlock {

    /**
     * Lets callers read attributes without switching on the statement kind.
     */
    List<AttributeSpecifier> attributes();
}
