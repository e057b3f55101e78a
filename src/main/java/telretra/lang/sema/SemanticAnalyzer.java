package telretra.lang.sema;

import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.types.DataLayout;

/** Runs semantic analysis over a parsed translation unit and produces the model. */
public final class SemanticAnalyzer {
    private SemanticAnalyzer() {}

    public static SemanticModel analyze(
            TranslationUnit unit, DataLayout layout, DiagnosticSink sink) {
        var model = new ModelTables(unit, layout);
        var analysis = new Analysis(sink, model);
        // The model is wrapped only after the whole unit has been analyzed, so its tables are
        // already filled.
        analysis.declarations.analyzeUnit(unit);
        return new SemanticModel(model);
    }
}
