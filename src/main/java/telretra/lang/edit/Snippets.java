package telretra.lang.edit;

import java.util.List;

import telretra.lang.profile.LanguageFeature;

/**
 * The snippet templates offered by completion.
 */
final class Snippets {

    /**
     * A snippet template: a label, the language feature it belongs to, a detail line and the
     * snippet body the client inserts.
     */
    record Snippet(String label, LanguageFeature feature, String detail, String body) {
    }

    /**
     * Bodies use snippet syntax. ${n:text} is a tab stop with default text, and repeats of one
     * number are edited together, as the three ${1:i} in "for". $0 is the final cursor position.
     */
    static final List<Snippet> ALL = List.of(
            new Snippet("for", LanguageFeature.FOR_STATEMENT, "for (int i = 0; i < n; i++) { ... }",
                    "for (int ${1:i} = 0; ${1:i} < ${2:n}; ${1:i}++) {\n\t$0\n}"),
            new Snippet("while", LanguageFeature.WHILE_STATEMENT, "while (condition) { ... }",
                    "while (${1:condition}) {\n\t$0\n}"),
            new Snippet("if", LanguageFeature.IF_STATEMENT, "if (condition) { ... }",
                    "if (${1:condition}) {\n\t$0\n}"),
            new Snippet("func", LanguageFeature.FUNCTION_DEFINITION, "type name(parameters) { ... }",
                    "${1:int} ${2:name}(${3:void}) {\n\t$0\n}"),
            new Snippet("main", LanguageFeature.FUNCTION_DEFINITION, "int main(void) { ... return 0; }",
                    "int main(void) {\n\t$0\n\treturn 0;\n}"),
            new Snippet("struct", LanguageFeature.STRUCT_TYPE, "struct name { ... };",
                    "struct ${1:name} {\n\t$0\n};"));

    private Snippets() {
    }
}
