/*
 * Checks the statements of a function body and reports statement-level errors and warnings:
 * scoping, nodiscard results, switch and case rules, jumps, returns and unused locals. It walks
 * the tree recursively. All state lives in the shared Analysis: the scope stack, the current
 * function context (label scope, loop depth, stack of switch contexts) and result tables.
 * collectLabels fills the label scope before statements are analyzed, so a goto can reach a label
 * that appears later. completesNormally reads the switch tables and expression constants recorded
 * during analysis, so it gives its full answer only after the statements have been analyzed.
 */
package telretra.lang.sema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.BlockItem;
import telretra.lang.ast.BreakStatement;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.ContinueStatement;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.DoStatement;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.ForStatement;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.IterationStatement;
import telretra.lang.ast.Label;
import telretra.lang.ast.LabeledStatement;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.Statement;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.UnlabeledStatement;
import telretra.lang.ast.WhileStatement;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.Phrase;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.IntegerType;

/**
 * Statement semantics: compound blocks, labels, selection and iteration statements, jumps,
 * return, unused locals, and whether statements complete normally.
 */
final class StatementAnalyzer {
  /**
   * Shared analysis state: scope stack, current function context, diagnostics and the result
   * tables this class both reads and fills.
   */
  private final Analysis analysis;

  StatementAnalyzer(Analysis analysis) {
    this.analysis = analysis;
  }

  /**
   * Collects the identifier labels defined in a function body into the label scope. A duplicate
   * label is a conflicting declaration.
   */
  void collectLabels(CompoundStatement body, Scope labelScope) {
    // The cast selects the private recursive overload instead of calling this method again.
    collectLabels((AstNode) body, labelScope);
  }

  private void collectLabels(AstNode node, Scope labelScope) {
    if (node instanceof IdentifierLabel label) {
      String name = label.name().name();
      // The search is limited to the label scope itself, so it finds only labels already collected
      // in this function.
      Symbol previous = labelScope.lookupLocal(name).orElse(null);
      if (previous != null) {
        analysis.reportWithPrevious(
            DiagnosticCode.CONFLICTING_DECLARATION, label.name().span(), previous.span(),
            "name", name);
        // The duplicate label node is still bound to the first symbol, so later lookups in the
        // labels table find an entry for it; no new symbol is declared.
        analysis.tables.labels.put(label, (LabelSymbol) previous);
        return;
      }
      // The true flag marks a defined label; goto creates placeholders with false, and
      // gotoStatement accepts only labels whose isDefined holds.
      LabelSymbol symbol = analysis.newLabel(name, label.name().span(), true);
      labelScope.declare(name, symbol);
      analysis.tables.labels.put(label, symbol);
      // Both the label node and its name node map to the symbol, so a lookup from either finds it.
      analysis.tables.declarations.put(label, symbol);
      analysis.tables.declarations.put(label.name(), symbol);
      return;
    }
    // Labels are not collected inside expressions or declarations.
    if (node instanceof Expression || node instanceof Declaration) return;
    // Descending through nested statements puts labels from inner blocks into the same
    // function-wide label scope.
    for (AstNode child : node.children()) collectLabels(child, labelScope);
  }

  /** Analyzes the statements of a body whose scope the caller already opened. */
  void analyzeBody(CompoundStatement body) {
    // No scope is pushed and reportUnused is not called here; both belong to the caller that
    // opened the scope.
    for (BlockItem item : body.items()) item(item);
  }

  /** Analyzes a statement, checking each of its labels before the labeled statement. */
  void analyze(Statement statement) {
    // For stacked labels such as `a: case 1: x;`, each label is checked in turn, outermost first,
    // before the final statement.
    switch (statement) {
      case LabeledStatement labeled -> {
        label(labeled.label());
        analyze(labeled.statement());
      }
      case UnlabeledStatement unlabeled -> unlabeled(unlabeled);
    }
  }

  private void item(BlockItem item) {
    switch (item) {
      case Declaration declaration -> analysis.declarations.analyzeBlockDeclaration(declaration);
      case Label label -> label(label);
      case UnlabeledStatement statement -> unlabeled(statement);
    }
  }

  private void unlabeled(UnlabeledStatement statement) {
    switch (statement) {
      case ExpressionStatement expression -> {
        // An empty statement `;` has a null expression and is skipped.
        if (expression.expression() != null) {
          analysis.expressions.value(expression.expression());
          // Only direct calls such as f() or (f)() resolve to a symbol; a call through any other
          // expression gives null and skips the check.
          FunctionSymbol function = calledFunction(expression.expression());
          if (function != null
              && function.attributes().contains(StandardAttribute.NODISCARD)
              && !function.type().returnType().isVoid()) {
            analysis.report(
                DiagnosticCode.DISCARDED_RESULT, expression.span(), "name", function.name());
          }
        }
      }
      case CompoundStatement compound -> compound(compound);
      case IfStatement ifStatement -> ifStatement(ifStatement);
      case SwitchStatement switchStatement -> switchStatement(switchStatement);
      case WhileStatement whileStatement -> whileStatement(whileStatement);
      case DoStatement doStatement -> doStatement(doStatement);
      case ForStatement forStatement -> forStatement(forStatement);
      case GotoStatement gotoStatement -> gotoStatement(gotoStatement);
      case ContinueStatement continueStatement -> continueStatement(continueStatement);
      case BreakStatement breakStatement -> breakStatement(breakStatement);
      case ReturnStatement returnStatement -> returnStatement(returnStatement);
    }
  }

  /** §6.8.2: a nested compound statement begins a new scope. */
  private void compound(CompoundStatement compound) {
    // Unused locals are reported before the scope is popped, while its symbols are still listed.
    Scope scope = analysis.pushScope(Scope.Kind.BLOCK, compound);
    for (BlockItem item : compound.items()) item(item);
    reportUnused(scope);
    analysis.popScope();
  }

  /** A secondary block (selection or iteration body) is also a scope. */
  private void secondaryBlock(Statement body) {
    if (body instanceof CompoundStatement compound) {
      compound(compound);
    } else {
      // A non-compound body still gets its own block scope, so both kinds of body are checked the
      // same way for unused variables.
      Scope scope = analysis.pushScope(Scope.Kind.BLOCK, body);
      analyze(body);
      reportUnused(scope);
      analysis.popScope();
    }
  }

  /** §6.8.4.1 */
  private void ifStatement(IfStatement statement) {
    // The whole if statement is a block that encloses the condition and both branches; each branch
    // then gets its own nested scope through secondaryBlock.
    Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
    analysis.expressions.scalar(statement.condition(), "if");
    secondaryBlock(statement.thenBranch());
    Statement elseBranch = statement.elseBranch();
    if (elseBranch != null) secondaryBlock(elseBranch);
    reportUnused(scope);
    analysis.popScope();
  }

  /** §6.8.4.2 */
  private void switchStatement(SwitchStatement statement) {
    Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
    ExpressionAnalyzer.Value controlling = analysis.expressions.value(statement.controllingExpression());
    CType controllingType;
    if (!controlling.type().isInteger()) {
      analysis.report(DiagnosticCode.TYPE_MISMATCH, statement.controllingExpression().span(),
          "context", "switch", "expected", Phrase.INTEGER_TYPE, "actual",
          Analysis.spell(controlling.info().type()));
      // After the mismatch is reported, int is used as a fallback so the case labels can still be
      // converted and checked.
      controllingType = IntegerType.INT;
    } else {
      // §6.8.4.2#5: the controlling expression has its promoted value.
      controllingType = analysis.layout.promote(controlling.type());
      analysis.recordConverted(statement.controllingExpression(), controllingType);
    }
    Analysis.FunctionContext function = analysis.requireFunction();
    // Case and default labels attach to the top context on this stack, so a nested switch collects
    // its own labels without leaking into the outer one.
    Analysis.SwitchContext context = new Analysis.SwitchContext(controllingType);
    function.switches.push(context);
    secondaryBlock(statement.body());
    function.switches.pop();
    // The table is recorded only after the body is analyzed, so it holds every accepted case;
    // hasDefault reads it later.
    analysis.tables.switchTables.put(
        statement, new SwitchTable(controllingType, context.cases, context.defaultLabel));
    reportUnused(scope);
    analysis.popScope();
  }

  private void whileStatement(WhileStatement statement) {
    Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
    analysis.expressions.scalar(statement.condition(), "while");
    // loopBody raises the loop depth only around the body, not around the condition.
    loopBody(statement.body());
    reportUnused(scope);
    analysis.popScope();
  }

  private void doStatement(DoStatement statement) {
    Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
    // The body is analyzed before the condition, in source order.
    loopBody(statement.body());
    analysis.expressions.scalar(statement.condition(), "do");
    reportUnused(scope);
    analysis.popScope();
  }

  /** §6.8.5.3: the clause-1 declaration is in the for statement's scope. */
  private void forStatement(ForStatement statement) {
    // The clause-1 declaration goes into this scope, which encloses the condition, step and body;
    // the body gets a further nested scope.
    Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
    Declaration initDeclaration = statement.initDeclaration();
    if (initDeclaration != null) {
      analysis.declarations.analyzeForDeclaration(initDeclaration);
    }
    Expression initExpression = statement.initExpression();
    if (initExpression != null) {
      analysis.expressions.value(initExpression);
    }
    Expression condition = statement.condition();
    if (condition != null) {
      analysis.expressions.scalar(condition, "for");
    }
    Expression step = statement.step();
    if (step != null) {
      analysis.expressions.value(step);
    }
    loopBody(statement.body());
    reportUnused(scope);
    analysis.popScope();
  }

  private void loopBody(Statement body) {
    Analysis.FunctionContext function = analysis.requireFunction();
    // The loop depth counts enclosing loops and is checked by continue and break. A switch does
    // not change it, so a continue inside a switch inside a loop is accepted.
    function.loopDepth++;
    secondaryBlock(body);
    function.loopDepth--;
  }

  private void gotoStatement(GotoStatement statement) {
    Analysis.FunctionContext function = analysis.requireFunction();
    String name = statement.label().name();
    LabelSymbol label;
    Symbol target = function.labelScope.lookupLocal(name).orElse(null);
    // A forward goto succeeds because collectLabels declared every label in the body before any
    // statement was analyzed.
    if (target instanceof LabelSymbol defined && defined.isDefined()) {
      label = defined;
    } else {
      // The names of defined labels are gathered so the diagnostic can suggest the closest
      // spelling and point at that label.
      List<String> candidates = new ArrayList<>();
      Map<String, Span> candidateSpans = new HashMap<>();
      for (Symbol symbol : function.labelScope.symbols()) {
        if (symbol instanceof LabelSymbol candidate && candidate.isDefined()) {
          candidates.add(candidate.name());
          candidateSpans.put(candidate.name(), candidate.span());
        }
      }
      String similar = Similarity.closest(name, candidates);
      analysis.reportWithSimilar(DiagnosticCode.UNDEFINED_LABEL, statement.label().span(),
          "similar_label", similar,
          similar == null ? Span.NONE : candidateSpans.getOrDefault(similar, Span.NONE),
          List.of("name", name));
      // A placeholder left by an earlier goto to the same missing name is reused, so those gotos
      // share one symbol. Otherwise a new undefined label is created.
      label = target instanceof LabelSymbol undefined
          ? undefined
          : analysis.newLabel(name, statement.label().span(), false);
      if (!(target instanceof LabelSymbol)) function.labelScope.declare(name, label);
    }
    // Every goto gets an entry in the labels table, whether or not its target is defined.
    analysis.tables.labels.put(statement, label);
  }

  private void continueStatement(ContinueStatement statement) {
    // Only loops count here, so a continue directly inside a switch with no enclosing loop is
    // reported.
    if (analysis.requireFunction().loopDepth == 0) {
      analysis.report(DiagnosticCode.JUMP_OUTSIDE_LOOP, statement.span(), "keyword", "continue");
    }
  }

  private void breakStatement(BreakStatement statement) {
    Analysis.FunctionContext function = analysis.requireFunction();
    // break is accepted inside either a loop or a switch.
    if (function.loopDepth == 0 && function.switches.isEmpty()) {
      analysis.report(DiagnosticCode.JUMP_OUTSIDE_LOOP, statement.span(), "keyword", "break");
    }
  }

  private void returnStatement(ReturnStatement statement) {
    Analysis.FunctionContext function = analysis.requireFunction();
    CType returnType = function.returnType();
    Expression value = statement.value();
    if (value == null) {
      if (!returnType.isVoid()) {
        analysis.report(DiagnosticCode.RETURN_WITHOUT_VALUE, statement.span(),
            "name", function.function.name(), "expected", Analysis.spell(returnType));
      }
    } else if (returnType.isVoid()) {
      // The value is still analyzed, so errors inside it are reported, before the return itself is
      // rejected.
      analysis.expressions.value(value);
      analysis.report(DiagnosticCode.RETURN_VALUE_IN_VOID_FUNCTION, value.span(),
          "name", function.function.name());
    } else if (!returnType.isComplete()) {
      // With an incomplete return type the value is analyzed without conversion.
      analysis.expressions.value(value);
    } else {
      // The value is checked and converted as in an assignment to the return type.
      analysis.expressions.assign(returnType, value, "return");
    }
  }

  /** §6.8.1 labeled-statement kinds. */
  private void label(Label label) {
    switch (label) {
      case IdentifierLabel identifier -> {
        // Identifier labels were recorded when the enclosing body collected its labels.
      }
      case CaseLabel caseLabel -> caseLabel(caseLabel);
      case DefaultLabel defaultLabel -> defaultLabel(defaultLabel);
    }
  }

  /**
   * §6.8.1#2, §6.8.4.2#3 A case label: outside a switch it is a constraint violation; within,
   * its constant expression is converted to the promoted controlling type.
   */
  private void caseLabel(CaseLabel label) {
    // A null context is treated as a case label with no enclosing switch.
    Analysis.SwitchContext context = analysis.requireFunction().switches.peek();
    // The constant is evaluated before the context check, so its expression is analyzed even when
    // the label is outside any switch.
    IntegerValue value = analysis.expressions.integerConstant(label.value());
    if (context == null) {
      analysis.report(DiagnosticCode.LABEL_OUTSIDE_SWITCH, label.span(), "keyword", "case");
    } else if (value != null) {
      // Duplicates are detected on the converted value, not the written one, so two differently
      // written constants that convert to the same value collide.
      IntegerValue converted =
          analysis.constants.wrap(value.value(), context.controllingType);
      analysis.recordConverted(label.value(), context.controllingType);
      // A failed add means the converted value was already seen in this switch.
      if (!context.caseValues.add(converted.value())) {
        // The first case is only a starting value; the loop replaces it with the case whose value
        // matches, and the note points there.
        SwitchTable.Case existing =
            RuntimeCompat.getFirst(context.cases);
        for (SwitchTable.Case candidate : context.cases) {
          if (candidate.value().equals(converted.value())) {
            existing = candidate;
            break;
          }
        }
        String spelled = converted.value().toString();
        analysis.reportWithNote(DiagnosticCode.DUPLICATE_CASE_LABEL, label.span(),
            new DiagnosticNote("previous_case", existing.label().span(),
                Map.of("value", spelled)), "value", spelled);
      } else {
        // Only non-duplicate cases enter the table, in source order.
        context.cases.add(new SwitchTable.Case(converted.value(), label));
      }
    }
  }

  /** §6.8.1#2, §6.8.4.2#3 A default label; only one is allowed per switch. */
  private void defaultLabel(DefaultLabel label) {
    Analysis.SwitchContext context = analysis.requireFunction().switches.peek();
    if (context == null) {
      analysis.report(DiagnosticCode.LABEL_OUTSIDE_SWITCH, label.span(), "keyword", "default");
    } else if (context.defaultLabel != null) {
      analysis.reportWithNote(DiagnosticCode.DUPLICATE_DEFAULT_LABEL, label.span(),
          DiagnosticNote.of("previous_default", context.defaultLabel.span()));
    } else {
      // The first default is kept; each later one is reported against it.
      context.defaultLabel = label;
    }
  }

  /**
   * Reports unused named variables without linkage in a scope, skipping parameters and variables
   * marked maybe_unused.
   */
  void reportUnused(Scope scope) {
    // A variable is reported only if it passes every test: not a parameter, never used, no
    // linkage, named, and not marked maybe_unused. Variables with an empty name are skipped.
    for (Symbol symbol : scope.symbols()) {
      if (symbol instanceof VariableSymbol variable
          && !variable.isParameter()
          && !variable.isUsed()
          && variable.linkage() == Linkage.NONE
          && !variable.name().isEmpty()
          && !variable.attributes().contains(StandardAttribute.MAYBE_UNUSED)) {
        analysis.report(DiagnosticCode.UNUSED_VARIABLE, variable.span(), "name", variable.name());
      }
    }
  }

  /** Whether control can flow out of a statement; a goto is treated as never completing. */
  boolean completesNormally(Statement statement) {
    // The answer is conservative: any condition that is not a known nonzero constant is assumed
    // able to be false.
    return switch (statement) {
      case LabeledStatement labeled -> completesNormally(labeled.statement());
      // For an empty statement calledFunction gives null, so the statement completes.
      case ExpressionStatement expression -> !callsNoreturn(expression.expression());
      case CompoundStatement compound -> completesNormally(compound.items());
      // An if without else can always complete, because its condition may be false.
      case IfStatement ifStatement -> ifStatement.elseBranch() == null
          || completesNormally(ifStatement.thenBranch())
          || completesNormally(ifStatement.elseBranch());
      // A switch without default can skip its body. With a default, it completes if the body falls
      // off its end or a break leaves it.
      case SwitchStatement switchStatement -> !hasDefault(switchStatement)
          || completesNormally(switchStatement.body())
          || containsBreak(switchStatement.body());
      // For example, `while (1)` completes only if its body holds a break that leaves the loop; a
      // non-constant condition always allows completion.
      case WhileStatement whileStatement -> !isConstantTrue(whileStatement.condition())
          || containsBreak(whileStatement.body());
      // With a constant-true condition only a break exits. Otherwise completing the body, or a
      // continue that jumps to the condition, can also lead out.
      case DoStatement doStatement -> isConstantTrue(doStatement.condition())
          ? containsBreak(doStatement.body())
          : completesNormally(doStatement.body()) || containsBreak(doStatement.body())
              || containsContinue(doStatement.body());
      // && binds tighter than ||. A missing condition, as in for(;;), behaves like a constant-true
      // one, so only a break lets it complete.
      case ForStatement forStatement -> forStatement.condition() != null
              && !isConstantTrue(forStatement.condition()) || containsBreak(forStatement.body());
      case GotoStatement ignored -> false;
      case ContinueStatement ignored -> false;
      case BreakStatement ignored -> false;
      case ReturnStatement ignored -> false;
    };
  }

  /**
   * A label restores reachability because it may be a jump target. For example, `return 0; L:
   * x++;` is false after the return, true again at L, and x++ keeps it true. Declarations leave
   * the state unchanged.
   */
  boolean completesNormally(List<BlockItem> items) {
    boolean reachable = true;
    for (BlockItem item : items) {
      switch (item) {
        case Label ignored -> reachable = true;
        case Declaration ignored -> {
        }
        case UnlabeledStatement statement -> {
          // Once a statement cannot complete normally, only a later label makes the following
          // statements reachable again.
          if (reachable) reachable = completesNormally(statement);
        }
      }
    }
    return reachable;
  }

  private boolean hasDefault(SwitchStatement statement) {
    // A missing table, for a switch not yet analyzed, counts as having no default.
    SwitchTable table = analysis.tables.switchTables.get(statement);
    return table != null && table.hasDefault();
  }

  private boolean isConstantTrue(Expression condition) {
    // Reads the constant recorded when the condition was analyzed; a condition with no recorded
    // info counts as not constant.
    ExpressionInfo info = analysis.tables.expressions.get(condition);
    ConstantValue constant = info == null ? null : info.constant();
    return constant != null && !constant.isZero();
  }

  private boolean callsNoreturn(@Nullable Expression expression) {
    FunctionSymbol function = calledFunction(expression);
    return function != null && function.isNoreturn();
  }

  /** The function a call expression names directly, ignoring parentheses; otherwise null. */
  private @Nullable FunctionSymbol calledFunction(@Nullable Expression expression) {
    // Parentheses are stripped around both the call and its callee, so ((f))(x) resolves to f.
    Expression unwrapped = expression;
    while (unwrapped instanceof ParenthesizedExpression parenthesized) {
      unwrapped = parenthesized.expression();
    }
    CallExpression call = unwrapped instanceof CallExpression found ? found : null;
    if (call == null) return null;
    Expression callee = call.callee();
    while (callee instanceof ParenthesizedExpression parenthesized) {
      callee = parenthesized.expression();
    }
    if (!(callee instanceof IdentifierExpression identifier)) return null;
    // The uses table maps an identifier to its symbol; any symbol that is not a function gives
    // null.
    return analysis.tables.uses.get(identifier) instanceof FunctionSymbol function ? function : null;
  }

  /**
   * Looks only for breaks that would leave this statement. Nested switches and loops are not
   * searched, because a break inside them exits only that inner statement.
   */
  private static boolean containsBreak(Statement statement) {
    return switch (statement) {
      case BreakStatement ignored -> true;
      case LabeledStatement labeled -> containsBreak(labeled.statement());
      case CompoundStatement compound -> containsBreak(compound.items());
      case IfStatement ifStatement -> containsBreak(ifStatement.thenBranch())
          || ifStatement.elseBranch() != null && containsBreak(ifStatement.elseBranch());
      case SwitchStatement ignored -> false;
      case IterationStatement ignored -> false;
      default -> false;
    };
  }

  private static boolean containsBreak(List<BlockItem> items) {
    for (BlockItem item : items) {
      // Labels are separate block items, so only statement items are searched.
      if (item instanceof UnlabeledStatement statement && containsBreak(statement)) return true;
    }
    return false;
  }

  /**
   * Unlike containsBreak, this descends into switches, because a continue there still targets the
   * enclosing loop; nested loops are not searched.
   */
  private static boolean containsContinue(Statement statement) {
    return switch (statement) {
      case ContinueStatement ignored -> true;
      case LabeledStatement labeled -> containsContinue(labeled.statement());
      case CompoundStatement compound -> compound.items().stream()
          .anyMatch(item -> item instanceof UnlabeledStatement s && containsContinue(s));
      case IfStatement ifStatement -> containsContinue(ifStatement.thenBranch())
          || ifStatement.elseBranch() != null && containsContinue(ifStatement.elseBranch());
      case SwitchStatement switchStatement -> containsContinue(switchStatement.body());
      default -> false;
    };
  }

  /** The final character of a body span. */
  static Span closingBrace(CompoundStatement body) {
    // For example, a span from 10 to 25 gives the span 24 to 25. A none or empty span is returned
    // unchanged.
    Span span = body.span();
    return span.isNone() || span.length() == 0
        ? span
        : new Span(span.sourceId(), span.end() - 1, span.end());
  }
}
