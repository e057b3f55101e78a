package telretra.editor.model;

/// A generated C program of roughly a requested number of lines.
public final class GeneratedProgram {
    /// The source of a program of about `lines` lines.
    public static String of(final int lines) {
        final StringBuilder text = new StringBuilder();
        text.append("#include <stdio.h>\n#include <telretra/bot.h>\n");
        text.append("struct point { int x; int y; };\n");
        /* Each generated function, with its call in main, takes about fourteen lines. */
        final int functions = Math.max(1, (lines - 8) / 14);
        for (int f = 0; f < functions; f++) {
            text.append("static int compute").append(f).append("(struct point *p, int n) {\n");
            text.append("    int total = 0;\n");
            text.append("    for (int i = 0; i < n; i++) {\n");
            text.append("        if (i % 2 == 0) {\n");
            text.append("            total += p->x * i + p->y;\n");
            text.append("        } else {\n");
            text.append("            total -= bot_move_forward();\n");
            text.append("        }\n");
            text.append("    }\n");
            text.append("    printf(\"%d\\n\", total);\n");
            text.append("    return total;\n");
            text.append("}\n\n");
        }
        text.append("int main(void) {\n    struct point p = {1, 2};\n    int sum = 0;\n");
        for (int f = 0; f < functions; f++) {
            text.append("    sum += compute").append(f).append("(&p, ").append(f).append(");\n");
        }
        text.append("    return sum;\n}\n");
        return text.toString();
    }

    private GeneratedProgram() {
    }
}
