/*
 * Closed set of constant expression kinds: character, floating, integer and predefined constants.
 */
package telretra.lang.ast;

public sealed interface Constant extends Expression permits
        CharacterConstant,
        FloatingConstant,
        IntegerConstant,
        PredefinedConstant {
}
