/*
 * Translates one function definition into IR through an IrFunctionBuilder. The constructor lays
 * out the incoming registers: an optional return-slot pointer, then the declared parameters, then
 * two hidden variadic parameters. It counts the register locals to fix where temporaries begin,
 * and settles each parameter into a register or a frame copy. lower() walks the body; statement()
 * builds blocks and terminators for control flow, and declaration() gives variables homes on
 * demand through homeOf and emits their initialisers. Temporaries come from a bump counter that is
 * reset per statement. Break and continue targets and the enclosing block spans are stacks that
 * each construct pushes and pops in matching order.
 */
package telretra.lang.lower;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.BlockItem;
import telretra.lang.ast.BreakStatement;
import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.ContinueStatement;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.DoStatement;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.ForStatement;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.Label;
import telretra.lang.ast.LabeledStatement;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.Statement;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.UnlabeledStatement;
import telretra.lang.ast.WhileStatement;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.ir.IrBinaryOp;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrFunctionBuilder;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrTerminator;
import telretra.lang.ir.IrType;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.InitialValue;
import telretra.lang.sema.Initialization;
import telretra.lang.sema.LabelSymbol;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.StorageDuration;
import telretra.lang.sema.SwitchTable;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.TypePrinter;

/// Lowers one function to IR. Addressed locals and aggregates live in frame
/// slots; other locals and parameters are dataflow registers. The registers
/// after the locals hold temporaries recycled per statement.
final class FunctionLowering {

  /**
   * Names of the two hidden variables that a variadic definition's body scope must declare;
   * hiddenParameter looks them up, and they become the trailing I32 count and I64 base parameters,
   * in that order.
   */
  static final String VA_COUNT = "__telretra_va_count";
  static final String VA_BASE = "__telretra_va_base";

  final ModuleLowering module;
  final SemanticModel model;
  final Representation representation;
  /**
   * Builder for the function under construction; every block, instruction, terminator, local and
   * named register of this lowering goes through it.
   */
  final IrFunctionBuilder fn;
  final ExpressionLowering expressions;

  private final FunctionDefinition definition;
  private final FunctionSymbol symbol;
  /**
   * Storage chosen for each variable, keyed by identity. Parameters are entered by the constructor
   * and other variables on their first homeOf, so a variable keeps one home for the whole
   * function.
   */
  private final IdentityHashMap<VariableSymbol, Home> homes = new IdentityHashMap<>();
  /**
   * Block for each goto label, created by whichever of the goto or the label is lowered first, so
   * a goto can jump forward to a label not yet reached.
   */
  private final IdentityHashMap<LabelSymbol, Integer> labelBlocks = new IdentityHashMap<>();
  /**
   * Filled by switchStatement before its body is lowered, keyed by the identity of the case or
   * default label node, so each label finds the block that dispatch jumps to.
   */
  private final IdentityHashMap<AstNode, Integer> caseBlocks = new IdentityHashMap<>();
  /**
   * Innermost target first. A switch pushes only a break target, so a continue inside a switch
   * reaches the enclosing loop's continue target.
   */
  private final Deque<Integer> breakTargets = new ArrayDeque<>();
  private final Deque<Integer> continueTargets = new ArrayDeque<>();

  /// Nested block spans, innermost first, for frame-local scope computation.
  private final Deque<Span> blocks = new ArrayDeque<>();
  /**
   * True only while a for statement's init clause is lowered; it makes scopeOf start a
   * declaration's scope at the start of the for statement rather than at the declarator.
   */
  private boolean forClause;

  private final CType returnType;
  /**
   * Stays -1 unless the return type is a record, in which case register 0 carries the return-slot
   * pointer.
   */
  private int sretRegister = -1;
  /**
   * Next register for a register local. It starts just after the parameters and must stay below
   * temporaryBase.
   */
  private int nextLocalRegister;
  /**
   * First temporary register, equal to the parameter count plus the counted register locals; with
   * 2 parameter registers and 3 register locals, temporaries start at 5.
   */
  private final int temporaryBase;
  private int nextTemporary;
  /**
   * One past the highest register ever handed out; it is passed to build and checked against the
   * register limit.
   */
  private int maxRegister;
  /**
   * Counter that makes each temporary local's name unique within the function.
   */
  private int temporaryLocals;

  FunctionLowering(ModuleLowering module, FunctionDefinition definition,
                   FunctionSymbol symbol, int index) {
    this.module = module;
    this.model = module.model;
    this.representation = module.representation;
    this.definition = definition;
    this.symbol = symbol;
    // Qualifiers are stripped so the isRecord and isVoid tests later ignore them.
    this.returnType = symbol.type().returnType().unqualified();

    var parameters = parameterDeclarations();
    var parameterTypes = new ArrayList<IrType>();
    var parameterSymbols = new ArrayList<@Nullable VariableSymbol>();
    // A record result is returned through a hidden pointer in register 0, which shifts every
    // declared parameter up by one register.
    if (returnType.isRecord()) {
      sretRegister = 0;
      parameterTypes.add(IrType.I64);
      parameterSymbols.add(null);
    }
    var type = symbol.type();
    for (var position = 0; position < type.parameters().size(); position++) {
      var parameterType = type.parameters().get(position).type();
      // A record parameter arrives in an I64 register; settleParameters copies from the address it
      // holds.
      parameterTypes.add(parameterType.isRecord()
          ? IrType.I64 : representation.registerType(parameterType));
      // The symbol is null when the declaration list is shorter or the model has no variable for
      // the position; a null entry still occupies its register, so the positions stay aligned.
      var parameter = (position < parameters.size()
          && model.symbolOf(parameters.get(position)).orElse(null) instanceof VariableSymbol s)
          ? s : null;
      parameterSymbols.add(parameter);
    }
    VariableSymbol vaCount = null;
    VariableSymbol vaBase = null;
    if (type.isVariadic()) {
      vaCount = hiddenParameter(VA_COUNT);
      vaBase = hiddenParameter(VA_BASE);
      parameterTypes.add(IrType.I32);
      parameterSymbols.add(vaCount);
      parameterTypes.add(IrType.I64);
      parameterSymbols.add(vaBase);
    }

    fn = new IrFunctionBuilder(index, symbol.name(),
        TypePrinter.spellDeclaration(type, symbol.name()),
        parameterTypes, definition.declarator().span());
    // Registers 0 to size-1 are the parameters; a record-returning variadic function with two
    // declared parameters has 1 + 2 + 2 = 5.
    nextLocalRegister = parameterTypes.size();
    // Register locals are counted before lowering because temporaries are handed out during
    // lowering and must not collide with locals that homeOf assigns later.
    temporaryBase = nextLocalRegister + countRegisterLocals(definition.body());
    nextTemporary = temporaryBase;
    maxRegister = temporaryBase;
    expressions = new ExpressionLowering(this);
    // The body's span is pushed once and never popped, so scopeOf always has a block for
    // parameters and top-level declarations.
    blocks.push(definition.body().span());
    // Must come after expressions and blocks are set, because settling uses temporary(), scopeOf
    // and emits instructions.
    settleParameters(parameterSymbols);
  }

  /// Parameter declarations of the definition, empty when the declarator has
  /// no parameter list or the function type has no parameters.
  private List<ParameterDeclaration> parameterDeclarations() {
    // Only the declarator that names this function is used, so the parameters of a returned
    // function pointer are never mistaken for this function's own.
    var declarator = namingDeclarator(definition.declarator());
    var list = declarator == null ? null : declarator.parameters();
    // A parameter list is ignored when the function type has no parameters, so no declaration is
    // paired with a type position that does not exist.
    return list == null || symbol.type().parameters().isEmpty()
        ? List.of() : list.parameters();
  }

  /// Finds the function declarator that names this function, skipping function
  /// declarators belonging to a returned function pointer.
  private static @Nullable FunctionDeclarator namingDeclarator(Declarator declarator) {
    // For `int (*f(int x))(double)` the outer declarator's inner part is a parenthesized pointer,
    // so namesEntity fails; the search descends through the parentheses and pointer, reaches
    // `f(int x)`, whose inner part is the identifier, and returns it.
    return switch (declarator) {
      case IdentifierDeclarator ignored -> null;
      case ParenthesizedDeclarator p -> namingDeclarator(p.inner());
      case PointerDeclarator p -> namingDeclarator(p.inner());
      case ArrayDeclarator a -> namingDeclarator(a.element());
      case FunctionDeclarator f -> namesEntity(f.inner()) ? f : namingDeclarator(f.inner());
    };
  }

  /**
   * True only for an identifier, possibly parenthesized; a pointer, array or function in between
   * means the declarator describes something other than the named entity.
   */
  private static boolean namesEntity(Declarator inner) {
    return switch (inner) {
      case IdentifierDeclarator ignored -> true;
      case ParenthesizedDeclarator p -> namesEntity(p.inner());
      default -> false;
    };
  }

  private VariableSymbol hiddenParameter(String name) {
    // Only the body's own scope is searched; a missing or non-variable symbol throws, because a
    // variadic definition is expected to declare both hidden names there.
    var symbol = model.scopeOf(definition.body())
        .flatMap(scope -> scope.lookupLocal(name))
        .orElseThrow(() -> new IllegalStateException("Variadic definition without " + name));
    if (symbol instanceof VariableSymbol variable) {
      return variable;
    }
    throw new IllegalStateException(name + " is not a variable");
  }

  /// Counts declared locals that get a register home at their declarations.
  private int countRegisterLocals(AstNode node) {
    var count = 0;
    if (node instanceof InitDeclarator
        && model.symbolOf(node).orElse(null) instanceof VariableSymbol variable
        && isRegisterLocal(variable)) {
      count++;
    }
    for (var child : node.children()) {
      count += countRegisterLocals(child);
    }
    return count;
  }

  /// Locals whose address is never taken live in registers; the rest
  /// (arrays, records, address-taken scalars) live in the frame.
  private static boolean isRegisterLocal(VariableSymbol variable) {
    // Parameters are excluded because they keep their incoming registers; static and other
    // non-automatic variables are excluded because they live in globals.
    return variable.storageDuration() == StorageDuration.AUTOMATIC
        && !variable.isParameter() && isRegisterEligible(variable);
  }

  private static boolean isRegisterEligible(VariableSymbol variable) {
    // The type is unqualified first, so a `const int` still counts as scalar.
    return !variable.isAddressTaken() && variable.type().unqualified().isScalar();
  }

  private void settleParameters(List<@Nullable VariableSymbol> parameters) {
    var parameterScope = scopeOf(definition.declarator().span());
    // The loop index is the incoming register, so each parameter is read from the register at its
    // position in the list built by the constructor.
    for (var register = 0; register < parameters.size(); register++) {
      var parameter = parameters.get(register);
      if (parameter == null) {
        continue;
      }
      var type = parameter.type();
      var span = parameter.span();
      // A parameter without a source span gets no scope.
      var scope = span.isNone() ? Span.NONE : parameterScope;
      // The incoming register holds an address; the record's bytes are copied into a fresh frame
      // local, and the variable then refers to that copy.
      if (type.isRecord()) {
        var local = addLocal(parameter.name(), type, span, scope);
        var address = temporary();
        fn.emit(new IrInstruction.LocalAddress(address, local, span));
        fn.emit(new IrInstruction.MemoryCopy(address, register,
            Math.toIntExact(representation.sizeOf(type)), span));
        homes.put(parameter, new Home.InFrame(local, type));
      } else if (isRegisterEligible(parameter)) {
        // A scalar whose address is never taken stays in its incoming register, so no prologue
        // instructions are needed for it.
        homes.put(parameter, new Home.InRegister(register, type));
        fn.nameRegister(register, parameter.name(), type.spelling(),
            representation.registerType(type), span, scope);
      } else {
        // An address-taken scalar is stored into a frame slot so that its address can be formed
        // later.
        var local = addLocal(parameter.name(), type, span, scope);
        var address = temporary();
        fn.emit(new IrInstruction.LocalAddress(address, local, span));
        fn.emit(new IrInstruction.Store(representation.memoryType(type),
            address, register, 0, span));
        homes.put(parameter, new Home.InFrame(local, type));
      }
    }
    // Temporaries used by the prologue are free again.
    releaseTemporaries(temporaryBase);
  }

  // --- Temporary registers and regions -------------------------------------

  int temporary() {
    // Hands out the next register and raises maxRegister; with temporaryBase 5, three calls return
    // 5, 6 and 7 and leave maxRegister at 8.
    var register = nextTemporary++;
    maxRegister = Math.max(maxRegister, nextTemporary);
    return register;
  }

  /// Marker for per-statement temporary recycling.
  int temporaryMark() {
    return nextTemporary;
  }

  void releaseTemporaries(int mark) {
    // Every register at or above the mark may be handed out again, so no value held in one may be
    // needed after the release.
    nextTemporary = mark;
  }

  private int addLocal(String name, CType type, Span declaration, Span scope) {
    // A zero-size type still gets one byte, so every local has a nonzero size.
    var size = Math.max(1L, representation.sizeOf(type));
    return fn.addLocal(name, type.spelling(), size,
        representation.alignmentOf(type), declaration, scope);
  }

  /// Scope of a local declared at the given declarator: from the
  /// declarator to the innermost block's end, or the whole block for a
  /// `for` clause declaration; none when the declaration lies in another
  /// source than the block.
  private Span scopeOf(Span declaration) {
    // With an innermost block spanning 100 to 200 and a declarator at 140, the scope is 140 to
    // 200; inside a for clause it is 100 to 200, the for statement's own span. Math.min clamps a
    // start that lies past the block's end.
    var block = blocks.getFirst();
    if (declaration.isNone() || declaration.sourceId() != block.sourceId()) {
      return Span.NONE;
    }
    var start = forClause ? block.start() : declaration.start();
    return new Span(block.sourceId(), Math.min(start, block.end()), block.end());
  }

  /// The innermost block span for a literal in the same source, otherwise
  /// nothing.
  Span blockScope(Span literal) {
    var block = blocks.getFirst();
    // The literal's own position does not narrow the result: a literal in the same source gets the
    // whole innermost block.
    return literal.isNone() || literal.sourceId() != block.sourceId()
        ? Span.NONE : block;
  }

  /// Allocates a frame local for a non-variable object.
  int addTemporaryLocal(String purpose, CType type, long size, int alignment) {
    // The purpose and a running counter form the name, so purpose "tmp" gives "<tmp#0>" and then
    // "<tmp#1>".
    var name = "<" + purpose + "#" + temporaryLocals++ + ">";
    return fn.addLocal(name, type.spelling(), Math.max(1L, size), alignment, Span.NONE);
  }

  // --- Storage -------------------------------------------------------------

  Home homeOf(VariableSymbol variable) {
    // The variable's own span stands for the declarator when computing the scope.
    return homeOf(variable, variable.span());
  }

  private Home homeOf(VariableSymbol variable, Span declarator) {
    // Homes are assigned on the first request; the scope is computed against whichever block is
    // innermost at that moment, and declaration() makes that the declaring block.
    var home = homes.get(variable);
    if (home != null) {
      return home;
    }
    var type = variable.type();
    if (variable.hasStaticStorage()) {
      home = new Home.InGlobal(module.globalIndex(variable), type);
    } else if (isRegisterEligible(variable)) {
      // Equal to temporaryBase means the count made in the constructor was too small, so the next
      // register would overlap the temporaries.
      if (nextLocalRegister >= temporaryBase) {
        throw new IllegalStateException("More register locals than counted: " + variable);
      }
      var register = nextLocalRegister++;
      fn.nameRegister(register, variable.name(), type.spelling(),
          representation.registerType(type), variable.span(), scopeOf(declarator),
          TypePrinter.spellDeclaration(type, variable.name()));
      home = new Home.InRegister(register, type);
    } else {
      var local = addLocal(variable.name(), type, variable.span(), scopeOf(declarator));
      home = new Home.InFrame(local, type);
    }
    homes.put(variable, home);
    return home;
  }

  /// Register that receives the incoming return-slot pointer, or -1.
  int sretRegister() {
    return sretRegister;
  }

  // --- Statement lowering --------------------------------------------------

  IrFunction lower() {
    // Top-level items go straight to blockItem rather than through a compound statement, so the
    // body's span, already pushed by the constructor, is not pushed twice.
    for (var item : definition.body().items()) {
      blockItem(item);
    }
    if (!fn.isTerminated() && !fn.dropCurrentBlockIfDead()) {
      // Control reached the closing brace; a scalar result is returned as zero.
      implicitReturn(closingBrace(definition.body()));
    }
    // The builder receives where temporaries begin and the highest register used.
    var function = fn.build(temporaryBase, maxRegister);
    // Overrunning either limit only reports a diagnostic; the built function is still returned.
    if (maxRegister + function.callWindow() > BytecodeProgram.MAX_REGISTERS) {
      module.sink.report(DiagnosticCode.PROGRAM_TOO_LARGE,
          definition.declarator().span(), "limit", "registers per function (4096)");
    }
    if (function.frameBytes() > BytecodeProgram.MAX_FRAME_BYTES) {
      module.sink.report(DiagnosticCode.PROGRAM_TOO_LARGE,
          definition.declarator().span(), "limit", "frame size (1048576 bytes)");
    }
    return function;
  }

  private void implicitReturn(Span span) {
    // -1 means no result register, as in returnStatement; other scalar results return a freshly
    // made zero constant.
    if (returnType.isVoid() || returnType.isRecord()) {
      fn.terminate(new IrTerminator.Return(-1, span));
    } else {
      var zero = temporary();
      fn.emit(new IrInstruction.Const(zero, representation.registerType(returnType), 0L, span));
      fn.terminate(new IrTerminator.Return(zero, span));
    }
  }

  private static Span closingBrace(CompoundStatement body) {
    // The span is narrowed to its last character, so a body spanning 10 to 50 gives 49 to 50; an
    // empty or absent span is returned unchanged.
    var span = body.span();
    return span.isNone() || span.length() == 0 ? span
        : new Span(span.sourceId(), span.end() - 1, span.end());
  }

  private void blockItem(BlockItem item) {
    switch (item) {
      case Declaration declaration -> declaration(declaration);
      case Label label -> label(label);
      case UnlabeledStatement statement -> statement(statement);
    }
  }

  void statement(Statement statement) {
    // Temporaries used anywhere inside the statement, nested statements included, are released
    // when it finishes; a labeled statement recurses into this method, so the inner statement
    // releases to its own mark first.
    var mark = temporaryMark();
    switch (statement) {
      case LabeledStatement labeled -> {
        label(labeled.label());
        statement(labeled.statement());
      }
      case UnlabeledStatement unlabeled -> unlabeled(unlabeled);
    }
    releaseTemporaries(mark);
  }

  private void unlabeled(UnlabeledStatement statement) {
    switch (statement) {
      case ExpressionStatement expression -> {
        // A null expression is an empty statement and emits nothing.
        if (expression.expression() != null) {
          expressions.discard(expression.expression());
        }
      }
      case CompoundStatement compound -> {
        // The compound's span becomes the innermost block, so its declarations get a scope ending
        // at its closing brace.
        blocks.push(compound.span());
        for (var item : compound.items()) {
          blockItem(item);
        }
        blocks.pop();
      }
      case IfStatement ifStatement -> ifStatement(ifStatement);
      case SwitchStatement switchStatement -> switchStatement(switchStatement);
      case WhileStatement whileStatement -> whileStatement(whileStatement);
      case DoStatement doStatement -> doStatement(doStatement);
      case ForStatement forStatement -> forStatement(forStatement);
      case GotoStatement goto_ -> {
        // After the jump a fresh, unreachable block is opened so that any code following the goto
        // has a current block; continue and break do the same.
        var target = labelBlock(model.labelOf(goto_));
        fn.terminate(new IrTerminator.Jump(target, goto_.span()));
        fn.switchTo(fn.newBlock());
      }
      case ContinueStatement continue_ -> {
        // peek returns null when the deque is empty, that is, outside every loop.
        var target = continueTargets.peek();
        if (target == null) {
          throw new IllegalStateException("continue outside a loop");
        }
        fn.terminate(new IrTerminator.Jump(target, continue_.span()));
        fn.switchTo(fn.newBlock());
      }
      case BreakStatement break_ -> {
        var target = breakTargets.peek();
        if (target == null) {
          throw new IllegalStateException("break outside a loop or switch");
        }
        fn.terminate(new IrTerminator.Jump(target, break_.span()));
        fn.switchTo(fn.newBlock());
      }
      case ReturnStatement return_ -> returnStatement(return_);
    }
  }

  private void ifStatement(IfStatement statement) {
    // The if statement's span is pushed as a block, so declarations inside its branches are scoped
    // to it.
    blocks.push(statement.span());
    var thenBlock = fn.newBlock();
    var elseBranch = statement.elseBranch();
    // Without an else branch no block is made and a false condition goes straight to join.
    var elseBlock = elseBranch == null ? -1 : fn.newBlock();
    var join = fn.newBlock();

    var condition = expressions.condition(statement.condition());
    fn.terminate(new IrTerminator.Branch(condition, thenBlock,
        elseBranch == null ? join : elseBlock, statement.span()));

    fn.switchTo(thenBlock);
    statement(statement.thenBranch());
    // jumpTo adds the jump only if the branch did not already end its block, for example with a
    // return.
    jumpTo(join, statement.span());

    if (elseBranch != null) {
      fn.switchTo(elseBlock);
      statement(elseBranch);
      jumpTo(join, statement.span());
    }
    fn.switchTo(join);
    blocks.pop();
  }

  private void whileStatement(WhileStatement statement) {
    blocks.push(statement.span());
    // The condition gets its own block so that every iteration and every continue re-evaluates it.
    var conditionBlock = fn.newBlock();
    var body = fn.newBlock();
    var exit = fn.newBlock();
    jumpTo(conditionBlock, statement.span());

    fn.switchTo(conditionBlock);
    var condition = expressions.condition(statement.condition());
    fn.terminate(new IrTerminator.Branch(condition, body, exit, statement.span()));

    fn.switchTo(body);
    loopBody(statement.body(), exit, conditionBlock);
    jumpTo(conditionBlock, statement.span());

    fn.switchTo(exit);
    blocks.pop();
  }

  private void doStatement(DoStatement statement) {
    blocks.push(statement.span());
    // The body comes first and runs once before any test; continue goes to the condition block.
    var body = fn.newBlock();
    var conditionBlock = fn.newBlock();
    var exit = fn.newBlock();
    jumpTo(body, statement.span());

    fn.switchTo(body);
    loopBody(statement.body(), exit, conditionBlock);
    jumpTo(conditionBlock, statement.span());

    fn.switchTo(conditionBlock);
    var condition = expressions.condition(statement.condition());
    fn.terminate(new IrTerminator.Branch(condition, body, exit, statement.span()));
    fn.switchTo(exit);
    blocks.pop();
  }

  private void forStatement(ForStatement statement) {
    blocks.push(statement.span());
    // Init code is emitted into the current block before the condition block exists, so it runs
    // exactly once.
    forClause = true;
    if (statement.initDeclaration() != null) {
      declaration(statement.initDeclaration());
    }
    if (statement.initExpression() != null) {
      expressions.discard(statement.initExpression());
    }
    forClause = false;
    var conditionBlock = fn.newBlock();
    var body = fn.newBlock();
    var step = fn.newBlock();
    var exit = fn.newBlock();
    jumpTo(conditionBlock, statement.span());

    fn.switchTo(conditionBlock);
    var conditionExpression = statement.condition();
    // A missing condition becomes an unconditional jump into the body, so only a break, goto or
    // return leaves the loop.
    if (conditionExpression == null) {
      fn.terminate(new IrTerminator.Jump(body, statement.span()));
    } else {
      var condition = expressions.condition(conditionExpression);
      fn.terminate(new IrTerminator.Branch(condition, body, exit, statement.span()));
    }

    fn.switchTo(body);
    // Continue targets the step block so the step expression still runs before the condition is
    // retested.
    loopBody(statement.body(), exit, step);
    jumpTo(step, statement.span());

    fn.switchTo(step);
    if (statement.step() != null) {
      expressions.discard(statement.step());
    }
    jumpTo(conditionBlock, statement.span());
    fn.switchTo(exit);
    blocks.pop();
  }

  private void loopBody(Statement body, int breakTarget, int continueTarget) {
    // Pushed before and popped after the body in reverse order, so nested loops and switches
    // restore the outer targets.
    breakTargets.push(breakTarget);
    continueTargets.push(continueTarget);
    statement(body);
    continueTargets.pop();
    breakTargets.pop();
  }

  /// Evaluates the controlling expression once, dispatches to the case
  /// blocks, then lowers the body linearly so that cases fall through.
  private void switchStatement(SwitchStatement statement) {
    blocks.push(statement.span());
    // The semantic model's table lists each case label with its constant value, plus the default
    // label if one exists.
    var table = model.switchTableOf(statement);
    var controllingType = table.controllingType().unqualified();
    // The controlling value is computed once into a register that every comparison reads.
    var value = expressions.value(statement.controllingExpression());

    // Labels claim their blocks before the body is lowered.
    var targets = new ArrayList<Integer>();
    for (var entry : table.cases()) {
      var block = fn.newBlock();
      caseBlocks.put(entry.label(), block);
      targets.add(block);
    }
    var defaultLabel = table.defaultLabel();
    var exit = fn.newBlock();
    // Without a default label, a value matching no case goes straight to exit.
    var defaultBlock = defaultLabel == null ? exit : fn.newBlock();
    if (defaultLabel != null) {
      caseBlocks.put(defaultLabel, defaultBlock);
    }

    // dispatch ends the current block, so the body below starts in a fresh block.
    dispatch(statement, table, controllingType, value, targets, defaultBlock);

    var body = fn.newBlock(); // unreachable; the body is entered through its labels
    fn.switchTo(body);
    breakTargets.push(exit);
    statement(statement.body());
    breakTargets.pop();
    jumpTo(exit, statement.span());
    fn.switchTo(exit);
    blocks.pop();
  }

  private void dispatch(SwitchStatement statement, SwitchTable table, CType controllingType,
                        int value, List<Integer> targets, int defaultBlock) {
    var span = statement.span();
    var type = representation.registerType(controllingType);
    var cases = table.cases();
    // An I32 controlling value is dispatched by one Switch terminator; any other register type
    // falls through to a chain of equality tests.
    if (type == IrType.I32) {
      var values = new ArrayList<Integer>();
      for (var entry : cases) {
        values.add(entry.value().intValue());
      }
      fn.terminate(new IrTerminator.Switch(value, values, targets, defaultBlock, span));
      return;
    }
    // For a 64-bit value with cases 1 and 5: one block compares with 1 and branches to case 1 or a
    // next block, that block compares with 5, and the last block jumps to the default target.
    for (var index = 0; index < cases.size(); index++) {
      var mark = temporaryMark();
      var constant = temporary();
      var equal = temporary();
      var caseValue = cases.get(index).value().longValue();
      fn.emit(new IrInstruction.Const(constant, type, caseValue, span));
      fn.emit(new IrInstruction.Binary(equal, IrBinaryOp.EQ, type, value, constant, span));
      var next = fn.newBlock();
      fn.terminate(new IrTerminator.Branch(equal, targets.get(index), next, span));
      fn.switchTo(next);
      // Releasing after each case lets every comparison reuse the same two temporary registers.
      releaseTemporaries(mark);
    }
    fn.terminate(new IrTerminator.Jump(defaultBlock, span));
  }

  private void returnStatement(ReturnStatement statement) {
    var span = statement.span();
    var value = statement.value();
    if (value == null) {
      // A bare `return;` returns no register whatever the declared return type.
      fn.terminate(new IrTerminator.Return(-1, span));
    } else if (returnType.isRecord()) {
      // The record is copied into the caller's return slot.
      var source = expressions.aggregate(value);
      // sretRegister holds the caller's return-slot address, and the full size of the return type
      // is copied there.
      fn.emit(new IrInstruction.MemoryCopy(sretRegister, source,
          Math.toIntExact(representation.sizeOf(returnType)), span));
      fn.terminate(new IrTerminator.Return(-1, span));
    } else if (returnType.isVoid()) {
      // In a void function the expression is still evaluated for its side effects.
      expressions.discard(value);
      fn.terminate(new IrTerminator.Return(-1, span));
    } else {
      var result = expressions.value(value);
      fn.terminate(new IrTerminator.Return(result, span));
    }
    fn.switchTo(fn.newBlock()); // the remainder is unreachable
  }

  private void label(Label label) {
    // The preceding code falls into the label's block if its block is still open, and lowering
    // continues there, so a label is reached both by fall-through and by jumps.
    var target = switch (label) {
      case IdentifierLabel identifier -> labelBlock(model.labelOf(identifier));
      case CaseLabel caseLabel -> caseBlock(caseLabel);
      case DefaultLabel defaultLabel -> caseBlock(defaultLabel);
    };
    jumpTo(target, label.span());
    fn.switchTo(target);
  }

  private int caseBlock(AstNode label) {
    var block = caseBlocks.get(label);
    // Only labels of a switch whose body is currently being lowered have entries; anything else is
    // an internal error.
    if (block == null) {
      throw new IllegalStateException("Case label outside its switch: " + label);
    }
    return block;
  }

  private int labelBlock(LabelSymbol label) {
    var block = labelBlocks.get(label);
    if (block == null) {
      // A block is created on first use by either a goto or the label itself.
      block = fn.newBlock();
      labelBlocks.put(label, block);
    }
    return block;
  }

  private void jumpTo(int block, Span span) {
    // A block already ended by a return, goto, break or continue gets no second terminator.
    if (!fn.isTerminated()) {
      fn.terminate(new IrTerminator.Jump(block, span));
    }
  }

  // --- Declarations --------------------------------------------------------

  private void declaration(Declaration declaration) {
    // Only simple declarations are lowered; any other kind of declaration emits nothing.
    if (!(declaration instanceof SimpleDeclaration simple)) {
      return;
    }
    for (var declarator : simple.declarators()) {
      // Only variables are lowered here.
      if (!(model.symbolOf(declarator).orElse(null) instanceof VariableSymbol variable)) {
        continue;
      }
      if (variable.storageDuration() != StorageDuration.AUTOMATIC) {
        // Objects with static storage are not initialised here.
        continue;
      }
      // Temporaries used by one declarator's initializer are released before the next declarator.
      var mark = temporaryMark();
      // The declarator's span, not the variable's, is passed so the scope starts at this
      // declarator.
      var home = homeOf(variable, declarator.span());
      var initialization = model.initializationOf(declarator);
      if (initialization.isPresent()) {
        initialize(home, initialization.get(), declarator.span());
        // Only register homes of pointer type that have an initializer are reported to the builder
        // this way; frame homes and non-pointer registers are not.
        if (home instanceof Home.InRegister register && register.type().isPointer()) {
          fn.initialisedByDeclaration(register.register());
        }
      }
      releaseTemporaries(mark);
    }
  }

  private void initialize(Home home, Initialization initialization, Span span) {
    switch (home) {
      case Home.InRegister register -> {
        var type = representation.registerType(register.type());
        if (initialization.writes().isEmpty()) {
          // An initialization with no writes sets the register to zero.
          fn.emit(new IrInstruction.Const(register.register(), type, 0L, span));
        } else {
          // Only the first write is used, since a scalar register local holds a single value.
          var value = RuntimeCompat.getFirst(initialization.writes()).value();
          if (!(value instanceof InitialValue.ExpressionValue expression)) {
            // A string initializer cannot target a scalar register local.
            throw new IllegalStateException("String initializer for a register local");
          }
          var result = expressions.value(expression.expression());
          // The result may sit in a temporary that is released after the declaration, so it is
          // moved into the variable's own register.
          fn.emit(new IrInstruction.Move(register.register(), type, result, span));
        }
      }
      case Home.InFrame frame -> {
        // The local's address goes into a temporary, and initializeMemory writes every
        // initialization write through it.
        var address = temporary();
        fn.emit(new IrInstruction.LocalAddress(address, frame.local(), span));
        expressions.initializeMemory(address, initialization, span);
      }
      // declaration() skips non-automatic variables, so reaching a global home here throws as an
      // internal error.
      case Home.InGlobal ignored -> throw new IllegalStateException(
          "Static object initialised at run time");
    }
  }
}
