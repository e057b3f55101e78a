/*
 * Lowers analyzed C expressions into IR instructions for one function, reading every type, folded
 * constant, resolved symbol and member offset from the semantic model. The entry points value,
 * condition, discard, address and aggregate send each expression either to rvalue, which emits a
 * folded constant or dispatches on the syntax form, or to place, which describes where an lvalue
 * lives so that load, store and addressOf can act on it. Structure and union values are handled as
 * the address of their bytes and are moved with memory copies. Short-circuit operators,
 * conditionals, noreturn calls and intrinsics split control by creating blocks and switching
 * emission to them. Registers come from the enclosing function's temporary pool, and each
 * automatic compound literal keeps one frame slot in a per-instance map.
 */
package telretra.lang.lower;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AlignofExpression;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CastExpression;
import telretra.lang.ast.CommaExpression;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.ConditionalExpression;
import telretra.lang.ast.Constant;
import telretra.lang.ast.Expression;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IncrementOperator;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SizeofTypeExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.ir.IrBinaryOp;
import telretra.lang.ir.IrConversion;
import telretra.lang.ir.IrFunctionBuilder;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrMemoryType;
import telretra.lang.ir.IrTerminator;
import telretra.lang.ir.IrType;
import telretra.lang.ir.IrUnaryOp;
import telretra.lang.sema.AddressValue;
import telretra.lang.sema.ConstantValue;
import telretra.lang.sema.FloatingValue;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.InitialValue;
import telretra.lang.sema.InitialWrite;
import telretra.lang.sema.Initialization;
import telretra.lang.sema.IntegerValue;
import telretra.lang.sema.MemberPath;
import telretra.lang.sema.NullPointerValue;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;
import telretra.lang.types.PointerType;
import telretra.lang.types.VoidType;

/**
 * The expression half of function lowering.
 *
 * Every piece of type information used here comes from the {@link SemanticModel}: the folded
 * constants, the converted and value (decayed) types, resolved symbols and member paths, and
 * compound-literal initializations.
 */
final class ExpressionLowering {
    /**
     * The owning function lowering: it hands out temporaries and temporary locals, knows each
     * variable's home, and supplies block scopes; the fields below are taken from it so every step
     * here shares its state.
     */
    private final FunctionLowering function;
    private final ModuleLowering module;
    private final SemanticModel model;
    private final Representation representation;
    private final IrFunctionBuilder fn;
    /**
     * Built once per instance over the same function, so scalar conversions draw from the same
     * temporary pool as the code emitted here.
     */
    private final ScalarConversions conversions;

    /** An emitted value: its register and its (converted) type. */
    private record Val(int register, CType type) {
    }

    /** The hidden frame local of each automatic compound literal. */
    private final IdentityHashMap<CompoundLiteral, Integer> literalLocals = new IdentityHashMap<>();

    /**
     * Must be constructed after the function lowering has its module, model, representation and
     * builder, because they are read here once and never refreshed; the compound-literal map
     * starts empty for each instance.
     */
    ExpressionLowering(FunctionLowering function) {
        this.function = function;
        this.module = function.module;
        this.model = function.model;
        this.representation = function.representation;
        this.fn = function.fn;
        this.conversions = new ScalarConversions(function);
    }

    /**
     * Lowers an expression to its value, applying the implicit conversion the analyzer inserted, or
     * returns -1 for a value of void type.
     *
     * @param expression the expression
     * @return the value register, or -1 for void
     */
    int value(Expression expression) {
        // The converted type is the type after the analyzer's implicit conversion, so a char
        // operand used where an int is expected yields a char-typed rvalue that is then converted
        // to int. The -1 for void is a sentinel, never a real register.
        CType target = model.convertedType(expression).unqualified();
        if (target.isVoid()) {
            evaluateVoid(expression);
            return -1;
        }
        // A record result is returned as the address of its storage, since the caller needs the
        // bytes rather than a scalar register.
        if (target.isRecord()) {
            return aggregate(expression);
        }
        Val val = rvalue(expression);
        // When the rvalue type already equals the target, the conversion presumably returns the
        // register unchanged; otherwise it emits the widening, narrowing or int-float instruction.
        return conversions.convert(val.register(), val.type(), target, expression.span());
    }

    /**
     * Lowers an expression for its truth value, as the controlling expression of a branch. A
     * floating result is compared against zero; an integer or pointer register is returned as it
     * came.
     *
     * @param expression the expression being tested
     * @return the register holding the tested value
     */
    int condition(Expression expression) {
        // Uses the value after conversion, so a float tested in a branch arrives as a float
        // register and needs the explicit comparison below, e.g. 0.5 becomes NE(0.5, 0.0), which
        // is true.
        int register = value(expression);
        CType type = model.convertedType(expression).unqualified();
        if (!type.isFloating()) {
            return register;
        }
        // The zero constant is emitted in the same register type as the tested value, so the NE
        // compares like with like (f32 against f32, f64 against f64).
        IrType irType = representation.registerType(type);
        int zero = function.temporary();
        fn.emit(new IrInstruction.Const(zero, irType, 0L, expression.span()));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, IrBinaryOp.NE, irType, register, zero, expression.span()));
        return result;
    }

    /**
     * Lowers an expression purely for its side effects.
     *
     * @param expression the expression
     */
    void discard(Expression expression) {
        // Dispatches on the expression's own type, not its converted type, so a record-typed
        // result goes through aggregate and a void one through evaluateVoid, whose result would
        // otherwise be an invalid register.
        CType type = model.typeOf(expression).unqualified();
        if (type.isVoid()) {
            evaluateVoid(expression);
        } else if (type.isRecord()) {
            aggregate(expression);
        } else {
            value(expression);
        }
    }

    /**
     * Only these syntax forms can have void type; any other form reaching here means the analyzer
     * and lowering disagree, and lowering stops. Dereferencing a void pointer evaluates the
     * pointer for its effects and loads nothing.
     */
    private void evaluateVoid(Expression expression) {
        switch (expression) {
            case ParenthesizedExpression p -> evaluateVoid(p.expression());
            case CommaExpression comma -> {
                discard(comma.left());
                discard(comma.right());
            }
            case CastExpression cast -> discard(cast.operand());
            case ConditionalExpression conditional -> conditional(conditional);
            case CallExpression call -> call(call);
            // The generic selection's chosen association is lowered in its place; the other
            // associations are never evaluated.
            case GenericSelection generic -> discard(model.genericChoiceOf(generic));
            case UnaryExpression unary when unary.operator() == UnaryOperator.DEREFERENCE ->
                value(unary.operand());
            default -> throw new IllegalStateException("Unexpected void expression " + expression);
        }
    }

    /**
     * Lowers the address of an lvalue or of a function designator.
     */
    int address(Expression expression) {
        // Parentheses and generic selections are stripped first so that (f) or a selection
        // choosing a function still yields the function's address; objects go through place, and a
        // register-resident object throws inside addressOf.
        Expression bare = unparen(expression);
        if (bare instanceof IdentifierExpression identifier
                && model.symbolOf(identifier).orElse(null) instanceof FunctionSymbol callee) {
            return functionAddress(callee, expression.span());
        }
        return addressOf(place(expression), expression.span());
    }

    /**
     * Lowers a structure or union to the address of its representation.
     *
     * @param expression the expression, of record type
     * @return a register holding the record's address
     */
    int aggregate(Expression expression) {
        // Assignment, call and conditional results already hold an address in their register (the
        // copy destination, the hidden result slot, or the address moved into the conditional's
        // result); any other record expression is an lvalue whose address is taken.
        return switch (expression) {
            case ParenthesizedExpression p -> aggregate(p.expression());
            case GenericSelection generic -> aggregate(model.genericChoiceOf(generic));
            case CommaExpression comma -> {
                discard(comma.left());
                yield aggregate(comma.right());
            }
            case AssignmentExpression assignment -> assignment(assignment).register();
            case CallExpression call -> call(call).register();
            case ConditionalExpression conditional -> conditional(conditional).register();
            default -> address(expression);
        };
    }

    private Val rvalue(Expression expression) {
        // A folded constant wins over the syntax form, so 2 + 3 emits one constant 5 without
        // lowering the addition. Records are excluded because a record constant has no single
        // register form.
        CType type = valueTypeOf(expression);
        Optional<ConstantValue> constant = model.constantValue(expression);
        if (constant.isPresent() && !type.isRecord()) {
            return materialize(constant.get(), expression.span());
        }
        return switch (expression) {
            case ParenthesizedExpression p -> rvalue(p.expression());
            case GenericSelection generic -> rvalue(model.genericChoiceOf(generic));
            // Every constant token is expected to have a folded value; reaching this case means
            // the model is missing one.
            case Constant c -> throw new IllegalStateException("Constant without a folded value: " + c);
            case IdentifierExpression identifier -> identifier(identifier, expression.span());
            case UnaryExpression unary -> unary(unary);
            case PrefixIncrementExpression prefix ->
                increment(prefix.operand(), prefix.operator(), true, prefix.span());
            case PostfixIncrementExpression postfix ->
                increment(postfix.operand(), postfix.operator(), false, postfix.span());
            case BinaryExpression binary -> binary(binary);
            case AssignmentExpression assignment -> assignment(assignment);
            case CastExpression cast -> cast(cast);
            case ConditionalExpression conditional -> conditional(conditional);
            case CommaExpression comma -> {
                discard(comma.left());
                yield rvalue(comma.right());
            }
            case CallExpression call -> call(call);
            // Lvalues are read through their place.
            case SubscriptExpression subscript -> fromPlace(place(subscript), subscript, subscript.span());
            case MemberExpression member -> fromPlace(place(member), member, member.span());
            case StringLiteral literal -> fromPlace(place(literal), literal, literal.span());
            case CompoundLiteral literal -> fromPlace(place(literal), literal, literal.span());
            // sizeof and alignof always fold in a valid program, so only a missing folded value
            // reaches these cases.
            case SizeofExpression sizeof -> throw new IllegalStateException("sizeof without a constant value: " + sizeof);
            case SizeofTypeExpression sizeof ->
                throw new IllegalStateException("sizeof without a constant value: " + sizeof);
            case AlignofExpression alignof ->
                throw new IllegalStateException("alignof without a constant value: " + alignof);
        };
    }

    /** The value type of an expression. Array and function values decay. */
    private CType valueTypeOf(Expression expression) {
        return valueType(model.typeOf(expression));
    }

    /**
     * Decay rule: int[4] becomes int *, a function type becomes a pointer to it, and any other
     * type just loses its qualifiers.
     */
    private static CType valueType(CType type) {
        return switch (type) {
            case ArrayType array -> PointerType.to(array.element());
            case FunctionType functionType -> PointerType.to(functionType);
            default -> type.unqualified();
        };
    }

    /**
     * Loops rather than recursing once, so nested forms such as a parenthesized generic selection
     * inside parentheses are stripped in one pass.
     */
    private Expression unparen(Expression expression) {
        while (true) {
            if (expression instanceof ParenthesizedExpression parenthesized) {
                expression = parenthesized.expression();
            } else if (expression instanceof GenericSelection generic) {
                expression = model.genericChoiceOf(generic);
            } else {
                return expression;
            }
        }
    }

    // ===------------------------------------------------------------------------------------=== Constants

    private Val materialize(ConstantValue constant, Span span) {
        // One result register is reserved up front and written by whichever case applies; only the
        // address case may return a different register, when it adds an offset.
        int result = function.temporary();

        return switch (constant) {
            case IntegerValue integer -> {
                CType type = integer.type().unqualified();
                IrType irType = representation.registerType(type);
                // Canonical 32-bit form is signed.
                long bits = (irType == IrType.I32) ? (int) integer.longValue() : integer.longValue();
                fn.emit(new IrInstruction.Const(result, irType, bits, span));
                yield new Val(result, type);
            }
            case FloatingValue floating -> {
                CType type = floating.type().unqualified();
                // Single precision emits an f32 constant; every other floating type emits an f64
                // constant.
                if (ScalarConversions.isSingle(type)) {
                    fn.emit(IrInstruction.Const.f32(result, (float) floating.value(), span));
                } else {
                    fn.emit(IrInstruction.Const.f64(result, floating.value(), span));
                }
                yield new Val(result, type);
            }
            case NullPointerValue nullPointer -> {
                // A null pointer is a 64-bit zero.
                fn.emit(IrInstruction.Const.i64(result, 0L, span));
                yield new Val(result, nullPointer.type().unqualified());
            }
            case AddressValue address -> {
                Symbol symbol = address.symbol();
                // Emits the base address of the global, pooled string or function the constant
                // refers to; global and function addresses need the symbol, and requireSymbol
                // stops lowering when it is absent.
                switch (address.kind()) {
                    case GLOBAL -> fn.emit(new IrInstruction.GlobalAddress(result, module.globalIndex((VariableSymbol) requireSymbol(symbol)), span));
                    case STRING_CONSTANT -> fn.emit(new IrInstruction.StringAddress(result, address.stringConstantIndex(), span));
                    case FUNCTION -> fn.emit(new IrInstruction.FunctionAddress(result, module.functionAddressIndex((FunctionSymbol) requireSymbol(symbol), span), span));
                }

                int located = result;
                // An address constant such as one naming an element or member past the start
                // carries a byte offset; a nonzero offset adds one constant, e.g. an offset of 12
                // becomes base + 12.
                if (address.offset() != 0L) {
                    located = offsetBy(result, address.offset(), span);
                }
                yield new Val(located, address.type().unqualified());
            }
        };
    }

    /**
     * Turns a missing symbol on an address constant into a lowering failure instead of a null
     * passed to the module's index lookups.
     */
    private static Symbol requireSymbol(@Nullable Symbol symbol) {
        if (symbol == null) {
            throw new IllegalStateException("Address constant without a symbol");
        }
        return symbol;
    }

    // ===------------------------------------------------------------------------------------=== Identifiers and representation decisions

    private Val identifier(IdentifierExpression identifier, Span span) {
        // A variable is read through its home: a register home is used directly, a frame or global
        // home is loaded from memory, and an array or record home yields its address. A function
        // name yields its address, typed as a pointer to the function.
        Symbol symbol = model.symbolOf(identifier).orElse(null);

        return switch (symbol) {
            case null -> throw new IllegalStateException("Unresolved identifier " + identifier.name());
            case VariableSymbol variable ->
                fromPlace(placeOf(function.homeOf(variable), span), identifier, span);
            case FunctionSymbol callee ->
                new Val(functionAddress(callee, span), PointerType.to(callee.type()));
            default -> throw new IllegalStateException("Identifier without a value: " + symbol);
        };
    }

    /**
     * Emits a fresh address instruction per use; the module maps the callee to an index and
     * receives the span for any diagnostic it reports.
     */
    private int functionAddress(FunctionSymbol callee, Span span) {
        int result = function.temporary();
        fn.emit(new IrInstruction.FunctionAddress(result, module.functionAddressIndex(callee, span), span));
        return result;
    }

    /**
     * Makes an rvalue from a place and the expression that named it. Function, array and record
     * designators are not loaded: their value is their address, and arrays and functions decay to
     * pointers.
     */
    private Val fromPlace(Place place, Expression expression, Span span) {
        // Uses the written type rather than the converted type, so an identifier of type int[3]
        // yields the address of its first byte typed int * instead of a load; records and
        // functions likewise produce their address.
        CType written = model.typeOf(expression).unqualified();
        if (written.isArray() || written.isRecord() || written.isFunction()) {
            return new Val(addressOf(place, span), valueType(written));
        }
        return new Val(load(place, span), written);
    }

    // ===------------------------------------------------------------------------------------=== Places

    private Place place(Expression expression) {
        // A place is either a register or a memory location given as an address register, a
        // constant byte offset and the object's type; building one emits only the address
        // computation, never a load.
        Span span = expression.span();
        return switch (expression) {
            case ParenthesizedExpression p -> place(p.expression());
            case GenericSelection generic -> place(model.genericChoiceOf(generic));
            case IdentifierExpression identifier -> {
                Symbol symbol = model.symbolOf(identifier).orElse(null);
                if (symbol instanceof VariableSymbol variable) {
                    yield placeOf(function.homeOf(variable), span);
                }
                throw new IllegalStateException("Not an object: " + identifier.name());
            }
            // A string literal's place is its pooled constant, read at offset 0 with the literal's
            // array type.
            case StringLiteral literal -> {
                int address = function.temporary();
                fn.emit(new IrInstruction.StringAddress(address, model.stringConstantIndexOf(literal), span));
                yield new Place.InMemory(address, 0, model.typeOf(literal).unqualified());
            }
            case CompoundLiteral literal ->
                new Place.InMemory(compoundLiteral(literal), 0, model.typeOf(literal).unqualified());
            // Dereferencing makes the pointer's value the base address of the place, so *p emits
            // the evaluation of p and nothing else.
            case UnaryExpression unary when unary.operator() == UnaryOperator.DEREFERENCE ->
                new Place.InMemory(value(unary.operand()), 0, model.typeOf(unary).unqualified());
            case SubscriptExpression subscript ->
                new Place.InMemory(elementAddress(subscript), 0, model.typeOf(subscript).unqualified());
            case MemberExpression member -> memberPlace(member);
            // Record-valued assignments, calls, conditionals and comma expressions are not lvalues
            // but still need a place so members can be read from them, e.g. f().x reads x from the
            // call's result slot.
            case AssignmentExpression assignment -> aggregatePlace(assignment);
            case CallExpression call -> aggregatePlace(call);
            case ConditionalExpression conditional -> aggregatePlace(conditional);
            case CommaExpression comma -> aggregatePlace(comma);
            default -> throw new IllegalStateException("Not an lvalue: " + expression);
        };
    }

    /**
     * The place of a record-valued expression that is not itself an lvalue: the storage that holds
     * its aggregate value.
     */
    private Place aggregatePlace(Expression expression) {
        // Only a record-typed expression has storage to point at; a scalar result of these forms
        // is not an lvalue.
        CType type = model.typeOf(expression).unqualified();
        if (!type.isRecord()) {
            throw new IllegalStateException("Not an lvalue: " + expression);
        }
        return new Place.InMemory(aggregate(expression), 0, type);
    }

    /**
     * A register home becomes a register place with no instruction emitted; frame and global homes
     * each emit a fresh address instruction every time the variable is used.
     */
    private Place placeOf(Home home, Span span) {
        return switch (home) {
            case Home.InRegister register ->
                new Place.InRegister(register.register(), register.type());
            case Home.InFrame frame -> {
                int address = function.temporary();
                fn.emit(new IrInstruction.LocalAddress(address, frame.local(), span));
                yield new Place.InMemory(address, 0, frame.type());
            }
            case Home.InGlobal global -> {
                int address = function.temporary();
                fn.emit(new IrInstruction.GlobalAddress(address, global.global(), span));
                yield new Place.InMemory(address, 0, global.type());
            }
        };
    }

    /**
     * A zero offset reuses the address register directly; otherwise one add is emitted. A
     * register-resident object has no memory address, so asking for one stops lowering.
     */
    private int addressOf(Place place, Span span) {
        return switch (place) {
            case Place.InMemory memory ->
                memory.offset() == 0
                    ? memory.address()
                    : offsetBy(memory.address(), memory.offset(), span);
            case Place.InRegister register ->
                throw new IllegalStateException("Address of a register-resident object");
        };
    }

    /**
     * A register place returns the variable's own register rather than a copy, so a caller that
     * stores to the same place afterwards must copy the loaded value first if it still needs it.
     */
    private int load(Place place, Span span) {
        return switch (place) {
            case Place.InRegister register -> register.register();
            case Place.InMemory memory -> {
                CType type = memory.type();
                int result = function.temporary();
                // The representation picks the memory width and whether the load sign-extends,
                // e.g. a signed char loads as a signed byte widened into its register.
                fn.emit(new IrInstruction.Load(result, representation.memoryType(type),
                    representation.loadsSigned(type), memory.address(), memory.offset(), span));
                yield result;
            }
        };
    }

    /**
     * A register place is overwritten with a move in the variable's register type; a memory place
     * uses the store's own offset field, so no address addition is emitted.
     */
    private void store(Place place, int value, Span span) {
        switch (place) {
            case Place.InRegister register ->
                fn.emit(new IrInstruction.Move(register.register(), representation.registerType(register.type()), value, span));
            case Place.InMemory memory ->
                fn.emit(new IrInstruction.Store(representation.memoryType(memory.type()), memory.address(), value, memory.offset(), span));
        }
    }

    // ===------------------------------------------------------------------------------------=== Indexing and members

    /**
     * Lowers {@code array[index]} or {@code index[array]}: the pointer operand plus the index,
     * scaled by the size of the subscript's type.
     */
    private int elementAddress(SubscriptExpression subscript) {
        // Arrays decay, so the operand whose converted type is a pointer is the base: a[i] uses a,
        // and the legal swapped form i[a] still uses a.
        boolean arrayIsPointer = model.convertedType(subscript.array()).unqualified().isPointer();
        Expression pointerExpression = arrayIsPointer ? subscript.array() : subscript.index();
        Expression indexExpression = arrayIsPointer ? subscript.index() : subscript.array();

        int pointer = value(pointerExpression);
        int index = value(indexExpression);
        CType indexType = model.convertedType(indexExpression);
        // The element size is the size of the subscript's result type, so with an element size of
        // 4, index 3 adds 12 bytes to the base.
        long elementSize = representation.sizeOf(model.typeOf(subscript));
        return pointerOffset(pointer, index, indexType, elementSize, 1, subscript.span());
    }

    private Place memberPlace(MemberExpression member) {
        // The member path's byte offset must fit an int, or toIntExact throws.
        MemberPath path = model.memberOf(member);
        CType type = model.typeOf(member).unqualified();
        int offset = Math.toIntExact(path.offset());

        // For p->m the pointer's value is the base address and the member offset becomes the
        // place's offset.
        if (member.operator() == MemberAccessOperator.ARROW) {
            return new Place.InMemory(value(member.object()), offset, type);
        }
        // For s.m the member offset is added to the object's existing place offset without
        // emitting code, e.g. s.a.b with offsets 8 and 4 becomes one place at base + 12.
        Place object = place(member.object());
        if (object instanceof Place.InMemory memory) {
            return new Place.InMemory(memory.address(), memory.offset() + offset, type);
        }
        // A record in a register has no addressable members.
        throw new IllegalStateException("Member access on a register-resident object");
    }

    // ===------------------------------------------------------------------------------------=== Compound literals

    /**
     * The address of a compound literal: a static-storage literal lowers to its global; an
     * automatic one to a hidden frame local, created on first use and initialized each time the
     * literal is evaluated.
     */
    private int compoundLiteral(CompoundLiteral literal) {
        // Static-storage literals are plain globals and are not re-initialized here; the rest of
        // the method handles automatic literals.
        Span span = literal.span();
        Symbol symbol = model.symbolOf(literal).orElse(null);
        if (symbol instanceof VariableSymbol variable && variable.hasStaticStorage()) {
            int address = function.temporary();
            fn.emit(new IrInstruction.GlobalAddress(address, module.globalIndex(variable), span));
            return address;
        }

        // An automatic literal must have an initialization in the model; without one its slot
        // could not be sized or filled.
        Initialization initialization = model.initializationOf(literal)
            .orElseThrow(() -> new IllegalStateException("Compound literal without initializer"));
        // The map is keyed by node identity, so two textually equal literals get separate slots
        // while one literal evaluated repeatedly, e.g. in a loop, reuses its slot.
        Integer local = literalLocals.get(literal);
        if (local == null) {
            CType type = initialization.type();
            // A zero-size literal still gets a one-byte slot.
            local = fn.addLocal("<literal>", type.spelling(),
                Math.max(1L, initialization.size()), representation.alignmentOf(type),
                span, function.blockScope(span));
            literalLocals.put(literal, local);
        }
        int address = function.temporary();
        fn.emit(new IrInstruction.LocalAddress(address, local, span));
        // Initialization runs on every evaluation, so each loop iteration that evaluates the
        // literal sees freshly initialized contents.
        initializeMemory(address, initialization, span);
        return address;
    }

    /**
     * Fills storage from an initialization: one zero fill when it is zero-filled, then each of its
     * writes.
     *
     * @param address the register holding the storage's address
     */
    void initializeMemory(int address, Initialization initialization, Span span) {
        // The size must fit an int because fills and copies take int byte counts; the zero
        // register stays -1 until a fill creates it, and initialWrite then reuses it.
        int size = Math.toIntExact(initialization.size());
        // One zero constant serves the zero fill and the string writes.
        int zero = -1;

        // A zero-size object gets no fill instruction at all.
        if (initialization.zeroFilled() && size > 0) {
            zero = function.temporary();
            fn.emit(IrInstruction.Const.i32(zero, 0, span));
            fn.emit(new IrInstruction.MemoryFill(address, zero, size, span));
        }

        // The temporaries of each write are released once it completes.
        for (InitialWrite write : initialization.writes()) {
            // Marking and releasing around each write lets later writes reuse the same temporary
            // numbers, so a long initializer list does not grow the register count without bound;
            // no register created inside one write is used after it.
            int mark = function.temporaryMark();
            initialWrite(address, initialization, write, zero, span);
            function.releaseTemporaries(mark);
        }
    }

    /**
     * Emits one write of an initialization at its offset from {@code address}.
     *
     * @param zeroIn a register holding 0, or -1 to materialize one when a string write needs it
     */
    private void initialWrite(int address, Initialization initialization, InitialWrite write, int zeroIn, Span span) {
        // Works on a local copy of the zero register, so one created here serves only this write
        // and is released with its temporaries.
        int zero = zeroIn;
        int offset = Math.toIntExact(write.offset());
        CType type = write.type().unqualified();
        InitialValue value = write.value();

        switch (value) {
            case InitialValue.ExpressionValue expression -> {
                Span at = expression.expression().span();
                // A record member is copied byte for byte from the aggregate's address, using the
                // write's size, at the base plus the write offset.
                if (type.isRecord()) {
                    int source = aggregate(expression.expression());
                    int target = (offset == 0) ? address : offsetBy(address, offset, at);
                    fn.emit(new IrInstruction.MemoryCopy(target, source, Math.toIntExact(write.size()), at));
                } else {
                    // A scalar is converted by value to its target type and stored using the
                    // store's offset field, so no address addition is needed.
                    int result = value(expression.expression());
                    fn.emit(new IrInstruction.Store(representation.memoryType(type), address, result, offset, at));
                }
            }
            case InitialValue.StringValue string -> {
                // The bytes copied: the literal's unit size times the units it supplies.
                int unit = StaticData.unitSize(string.literal().prefix());
                // For example, a literal with 2-byte units that supplies 5 units copies 10 bytes.
                int bytes = Math.toIntExact(string.copiedUnits() * unit);
                int target = (offset == 0) ? address : offsetBy(address, offset, span);

                // Storage that was not zero-filled is cleared before a partial string copy.
                if (!initialization.zeroFilled() && bytes < write.size()) {
                    if (zero == -1) {
                        zero = function.temporary();
                        fn.emit(IrInstruction.Const.i32(zero, 0, span));
                    }
                    fn.emit(new IrInstruction.MemoryFill(target, zero, Math.toIntExact(write.size()), span));
                }

                // When no units are copied, the slot is left as filled and no pooled address is
                // emitted.
                if (bytes > 0) {
                    int source = function.temporary();
                    // The literal must already be in the model's string pool; its position there
                    // is the index the string address instruction uses.
                    int index = model.stringConstants().indexOf(string.literal());
                    if (index < 0) {
                        throw new IllegalStateException("String initializer not in the pool");
                    }
                    fn.emit(new IrInstruction.StringAddress(source, index, span));
                    fn.emit(new IrInstruction.MemoryCopy(target, source, bytes, span));
                }
            }
        }
    }

    // ===------------------------------------------------------------------------------------=== Unary and binary

    private Val unary(UnaryExpression unary) {
        // Each operand is read through value, so it arrives already converted to the type the
        // analyzer chose for the operation, e.g. a promoted int for -c where c is a char.
        Span span = unary.span();
        var operand = unary.operand();

        return switch (unary.operator()) {
            case ADDRESS_OF -> new Val(address(operand), valueTypeOf(unary));
            case DEREFERENCE -> {
                int pointer = value(operand);
                CType pointee = model.typeOf(unary).unqualified();
                // Dereferencing a void pointer yields no value; a record or array pointee yields
                // its address through fromPlace, and a scalar is loaded.
                yield pointee.isVoid()
                    ? new Val(-1, VoidType.VOID)
                    : fromPlace(new Place.InMemory(pointer, 0, pointee), unary, span);
            }
            case PLUS -> new Val(value(operand), valueTypeOf(unary));
            case MINUS -> {
                CType type = valueTypeOf(unary);
                int register = value(operand);
                yield new Val(negate(register, type, span), type);
            }
            case BITWISE_NOT -> {
                CType type = valueTypeOf(unary);
                int register = value(operand);
                int result = function.temporary();
                fn.emit(new IrInstruction.Unary(result, IrUnaryOp.NOT,
                    representation.registerType(type), register, span));
                // NOT flips every register bit, so a shape narrower than its register is wrapped
                // back to its own width and signedness.
                yield new Val(conversions.wrap(result, representation.shape(type), span), type);
            }
            case LOGICAL_NOT -> {
                int register = value(operand);
                CType type = model.convertedType(operand).unqualified();
                // The operand's converted type chooses the comparison's register type, and the
                // result is 1 when the operand equals zero and 0 otherwise, typed int.
                yield new Val(isZero(register, type, span), IntegerType.INT);
            }
        };
    }

    /** Two's complement negation; signed overflow is undefined, so it is emitted plainly. */
    private int negate(int register, CType type, Span span) {
        // Floating negation is a plain NEG with no wrapping, since floating types have no width to
        // wrap to.
        IrType irType = representation.registerType(type);
        if (type.isFloating()) {
            int result = function.temporary();
            fn.emit(new IrInstruction.Unary(result, IrUnaryOp.NEG, irType, register, span));
            return result;
        }

        Representation.IntegerShape shape = representation.shape(type);
        // For example, unsigned int 1 widens to 1, 0 - 1 in 64 bits gives all ones, and narrowing
        // leaves 4294967295.
        if (!shape.signed()) {
            // Unsigned negation is 0 - x computed in 64 bits, then narrowed back.
            int zero = function.temporary();
            fn.emit(IrInstruction.Const.i64(zero, 0L, span));
            int wide = conversions.widenToI64(register, shape, span);
            int difference = function.temporary();
            fn.emit(new IrInstruction.Binary(difference, IrBinaryOp.SUB_U, IrType.I64, zero, wide, span));
            return narrow(difference, shape, span);
        }
        int result = function.temporary();
        fn.emit(new IrInstruction.Unary(result, IrUnaryOp.NEG, irType, register, span));
        // Signed NEG is taken in the register type and then wrapped so a narrower shape keeps its
        // own range.
        return conversions.wrap(result, shape, span);
    }

    /** Narrows a 64-bit result to the shape's register width and wraps it to the shape. */
    private int narrow(int wide, Representation.IntegerShape shape, Span span) {
        // A 32-bit register shape is truncated first so the wrap operates on a 32-bit register; a
        // 64-bit shape needs only the wrap.
        if (shape.registerBits() == 32) {
            int result = function.temporary();
            fn.emit(new IrInstruction.Convert(result, IrConversion.TRUNC_I32, wide, span));
            return conversions.wrap(result, shape, span);
        }
        return conversions.wrap(wide, shape, span);
    }

    /**
     * Produces 1 for a zero operand and 0 otherwise by comparing against a zero of the operand's
     * own register type.
     */
    private int isZero(int register, CType type, Span span) {
        IrType irType = representation.registerType(type);
        int zero = function.temporary();
        fn.emit(new IrInstruction.Const(zero, irType, 0L, span));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, IrBinaryOp.EQ, irType, register, zero, span));
        return result;
    }

    private Val increment(Expression operand, IncrementOperator operator, boolean prefix, Span span) {
        // The place is built once, so an operand such as a[i++] has its address side effects
        // emitted exactly once for both the load and the store.
        Place place = place(operand);
        CType type = model.typeOf(operand).unqualified();

        int old = load(place, span);
        // A register place returns its own register, so the loaded "old" value must be copied before
        // the store below replaces that register; a memory place already yields a fresh temporary.
        if (place instanceof Place.InRegister register) {
            int copy = function.temporary();
            fn.emit(new IrInstruction.Move(copy, representation.registerType(register.type()), old, span));
            old = copy;
        }
        // sign is +1 for ++ and -1 for --, and scales the pointer step or picks add or subtract
        // below.
        int sign = (operator == IncrementOperator.INCREMENT) ? 1 : -1;

        int updated;
        if (type instanceof PointerType pointer) {
            // A pointer steps by its pointee size, e.g. a decrement of a pointer to 4-byte
            // elements emits address minus 4.
            updated = offsetBy(old, sign * representation.sizeOf(pointer.pointee()), span);
        } else if (type.isFloating()) {
            IrType irType = representation.registerType(type);
            int one = function.temporary();
            // The one constant matches the operand's register type so the add or subtract is
            // between equal types.
            if (irType == IrType.F32) {
                fn.emit(IrInstruction.Const.f32(one, 1.0f, span));
            } else {
                fn.emit(IrInstruction.Const.f64(one, 1.0d, span));
            }
            updated = function.temporary();
            fn.emit(new IrInstruction.Binary(updated, (sign > 0) ? IrBinaryOp.ADD : IrBinaryOp.SUB, irType, old, one, span));
        } else {
            // Integer operands promote, compute, and convert back; overflow is undefined.
            CType promoted = representation.layout().promote(type);
            // For example, an unsigned char operand is promoted to int, 1 is added in int, and the
            // sum is converted back to unsigned char before the store.
            int operandValue = conversions.convert(old, type, promoted, span);
            int one = function.temporary();
            fn.emit(new IrInstruction.Const(one, representation.registerType(promoted), 1L, span));
            int sum = arithmetic((sign > 0) ? BinaryOperator.ADD : BinaryOperator.SUBTRACT,
                promoted, operandValue, one, span);
            updated = conversions.convert(sum, promoted, type, span);
        }
        store(place, updated, span);
        // Prefix forms yield the stored value, postfix forms the copied old value, both typed as
        // the operand.
        return new Val(prefix ? updated : old, type);
    }

    private Val binary(BinaryExpression binary) {
        Span span = binary.span();
        BinaryOperator operator = binary.operator();
        // The result type is the binary expression's own decayed type, which may differ from the
        // operation type, e.g. a comparison of doubles still yields int.
        CType resultType = valueTypeOf(binary);

        return switch (operator) {
            case LOGICAL_AND, LOGICAL_OR -> logical(binary);
            case LESS, LESS_EQUAL, GREATER, GREATER_EQUAL, EQUAL, NOT_EQUAL -> {
                int left = value(binary.left());
                int right = value(binary.right());
                // Both operands were converted to a common type, so the left's converted type
                // serves as the comparison type.
                CType operandType = model.convertedType(binary.left()).unqualified();
                yield new Val(compare(operator, operandType, left, right, span), IntegerType.INT);
            }
            case ADD, SUBTRACT -> {
                CType leftType = model.convertedType(binary.left()).unqualified();
                CType rightType = model.convertedType(binary.right()).unqualified();
                // Two pointers subtract to an element count; the left pointer's type gives the
                // element size.
                if (leftType.isPointer() && rightType.isPointer()) {
                    yield pointerDifference(binary, (PointerType) leftType, span);
                }
                // Either operand may be the pointer, so 2 + p and p + 2 lower the same way;
                // subtraction negates the scaled index.
                if (leftType.isPointer() || rightType.isPointer()) {
                    Expression pointerExpression = leftType.isPointer() ? binary.left() : binary.right();
                    Expression indexExpression = leftType.isPointer() ? binary.right() : binary.left();
                    PointerType pointerType = (PointerType) (leftType.isPointer() ? leftType : rightType);
                    int pointer = value(pointerExpression);
                    int index = value(indexExpression);
                    long elementSize = representation.sizeOf(pointerType.pointee());
                    int sign = (operator == BinaryOperator.ADD) ? 1 : -1;
                    yield new Val(pointerOffset(pointer, index,
                        model.convertedType(indexExpression), elementSize, sign, span), resultType);
                }
                // Neither operand is a pointer, so both share the left's converted type as the
                // arithmetic type.
                int left = value(binary.left());
                int right = value(binary.right());
                yield new Val(arithmetic(operator, leftType, left, right, span), resultType);
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                // The operands of a shift convert separately: the left operand's type is the
                // operation type, and the count takes its register form.
                CType leftType = model.convertedType(binary.left()).unqualified();
                int left = value(binary.left());
                int count = shiftCount(binary.right(), leftType, span);
                yield new Val(arithmetic(operator, leftType, left, count, span), resultType);
            }
            default -> {
                // The converted type of the left operand is the common type and doubles as the
                // operation type.
                CType common = model.convertedType(binary.left()).unqualified();
                int left = value(binary.left());
                int right = value(binary.right());
                yield new Val(arithmetic(operator, common, left, right, span), resultType);
            }
        };
    }

    /**
     * Converts a shift count to the shifted type's register form. The count keeps its own value:
     * no common-type rule applies, and a negative count is undefined behavior.
     */
    private int shiftCount(Expression countExpression, CType shiftedType, Span span) {
        // For example, a 64-bit shift with a 32-bit count sign-extends the count, and a 32-bit
        // shift with a 64-bit count truncates it; equal register types need no conversion.
        int count = value(countExpression);
        IrType countType = representation.registerType(model.convertedType(countExpression));
        IrType wanted = representation.registerType(shiftedType);
        if (countType == wanted) {
            return count;
        }
        int result = function.temporary();
        fn.emit(new IrInstruction.Convert(result, (wanted == IrType.I64) ? IrConversion.SEXT_I32 : IrConversion.TRUNC_I32, count, span));
        return result;
    }

    /**
     * Two's complement difference of two pointers, divided by the element size with a signed
     * division. The result type is the implementation-defined difference type.
     */
    private Val pointerDifference(BinaryExpression binary, PointerType pointerType, Span span) {
        // Both pointers are subtracted as unsigned 64-bit values so the raw byte difference wraps
        // rather than overflows.
        int left = value(binary.left());
        int right = value(binary.right());
        int difference = function.temporary();
        fn.emit(new IrInstruction.Binary(difference, IrBinaryOp.SUB_U, IrType.I64, left, right, span));
        long elementSize = representation.sizeOf(pointerType.pointee());
        // Byte-sized elements need no division; otherwise the signed division keeps the sign, e.g.
        // -12 bytes between 4-byte elements gives -3.
        if (elementSize == 1L) {
            return new Val(difference, representation.layout().pointerDifferenceType());
        }
        int size = function.temporary();
        fn.emit(IrInstruction.Const.i64(size, elementSize, span));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, IrBinaryOp.DIV_S, IrType.I64, difference, size, span));
        return new Val(result, representation.layout().pointerDifferenceType());
    }

    /**
     * Adds or subtracts index × element size to a pointer with 64-bit arithmetic; an unsigned index
     * is zero-extended and uses the unsigned operations.
     */
    private int pointerOffset(int pointer, int index, CType indexType, long elementSize, int sign, Span span) {
        // The index is widened to 64 bits according to its own shape, so an unsigned 32-bit index
        // is zero-extended and a signed one keeps its sign.
        Representation.IntegerShape shape = representation.shape(indexType);
        boolean unsigned = !shape.signed();
        int wide = conversions.widenToI64(index, shape, span);
        int scaled = wide;
        // An element size of 1 skips the multiply; otherwise, e.g. index 3 with 8-byte elements
        // and sign -1, the result is pointer - 24.
        if (elementSize != 1L) {
            int size = function.temporary();
            fn.emit(IrInstruction.Const.i64(size, elementSize, span));
            scaled = function.temporary();
            fn.emit(new IrInstruction.Binary(scaled, unsigned ? IrBinaryOp.MUL_U : IrBinaryOp.MUL, IrType.I64, wide, size, span));
        }
        int result = function.temporary();
        IrBinaryOp op = (sign > 0)
            ? (unsigned ? IrBinaryOp.ADD_U : IrBinaryOp.ADD)
            : (unsigned ? IrBinaryOp.SUB_U : IrBinaryOp.SUB);
        fn.emit(new IrInstruction.Binary(result, op, IrType.I64, pointer, scaled, span));
        return result;
    }

    /** Adds a constant byte offset to an address. */
    private int offsetBy(int address, long offset, Span span) {
        // Emits the magnitude and picks the operation from the sign, so an offset of -4 becomes a
        // subtraction of 4.
        int constant = function.temporary();
        fn.emit(IrInstruction.Const.i64(constant, Math.abs(offset), span));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, (offset < 0) ? IrBinaryOp.SUB : IrBinaryOp.ADD,
            IrType.I64, address, constant, span));
        return result;
    }

    private int arithmetic(BinaryOperator operator, CType type, int left, int right, Span span) {
        // Floating operands support only add, subtract, multiply and divide; remainder, bitwise
        // and shift operators on a floating type stop lowering.
        IrType irType = representation.registerType(type);

        if (type.isFloating()) {
            IrBinaryOp op = switch (operator) {
                case ADD -> IrBinaryOp.ADD;
                case SUBTRACT -> IrBinaryOp.SUB;
                case MULTIPLY -> IrBinaryOp.MUL;
                case DIVIDE -> IrBinaryOp.DIV;
                default -> throw new IllegalStateException(operator + " on a floating type");
            };
            int result = function.temporary();
            fn.emit(new IrInstruction.Binary(result, op, irType, left, right, span));
            return result;
        }

        Representation.IntegerShape shape = representation.shape(type);
        // Signedness picks the division, remainder and right-shift variants; the other operations
        // are the same instruction for both.
        IrBinaryOp op = switch (operator) {
            case ADD -> IrBinaryOp.ADD;
            case SUBTRACT -> IrBinaryOp.SUB;
            case MULTIPLY -> IrBinaryOp.MUL;
            case DIVIDE -> shape.signed() ? IrBinaryOp.DIV_S : IrBinaryOp.DIV_U;
            case REMAINDER -> shape.signed() ? IrBinaryOp.REM_S : IrBinaryOp.REM_U;
            case BITWISE_AND -> IrBinaryOp.AND;
            case BITWISE_OR -> IrBinaryOp.OR;
            case BITWISE_XOR -> IrBinaryOp.XOR;
            case SHIFT_LEFT -> IrBinaryOp.SHL;
            case SHIFT_RIGHT -> shape.signed() ? IrBinaryOp.SHR_S : IrBinaryOp.SHR_U;
            default -> throw new IllegalStateException(operator + " is not arithmetic");
        };

        // Unsigned add, subtract and multiply wrap: both operands are widened to 64 bits, the
        // wrapping operation is taken there, and the result is narrowed back to the type.
        if (!shape.signed()) {
            // Division, remainder, bitwise and shift operations on unsigned types have no wrapping
            // form here and fall through to the plain register-width operation below.
            IrBinaryOp wrapping = switch (op) {
                case ADD -> IrBinaryOp.ADD_U;
                case SUB -> IrBinaryOp.SUB_U;
                case MUL -> IrBinaryOp.MUL_U;
                default -> null;
            };
            if (wrapping != null) {
                int wideLeft = conversions.widenToI64(left, shape, span);
                int wideRight = conversions.widenToI64(right, shape, span);
                int wide = function.temporary();
                fn.emit(new IrInstruction.Binary(wide, wrapping, IrType.I64, wideLeft, wideRight, span));
                // For example, unsigned int 4294967295 + 1 gives 4294967296 in 64 bits, which
                // truncates and wraps to 0.
                return narrow(wide, shape, span);
            }
        }

        // The operation runs in the register type, and the wrap brings a shape narrower than its
        // register back into range.
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, op, irType, left, right, span));
        // Wrap the result to the type's width.
        return conversions.wrap(result, shape, span);
    }

    private int compare(BinaryOperator operator, CType type, int left, int right, Span span) {
        IrType irType = representation.registerType(type);
        // Signedness is consulted only for integer types, so pointers compare with the unsigned
        // relations.
        boolean signed = type.isInteger() && representation.shape(type).signed();
        boolean floating = type.isFloating();
        int result = function.temporary();

        int a = left;
        int b = right;
        IrBinaryOp op = switch (operator) {
            // Orderings with NaN must yield false: the ordered (lt/le) relations.
            case LESS -> floating ? IrBinaryOp.LT : signed ? IrBinaryOp.LT_S : IrBinaryOp.LT_U;
            // a > b is emitted as b < a and a >= b as b <= a, so only less-than and less-or-equal
            // forms are needed.
            case GREATER -> {
                a = right;
                b = left;
                yield floating ? IrBinaryOp.LT : signed ? IrBinaryOp.LT_S : IrBinaryOp.LT_U;
            }
            case LESS_EQUAL -> floating ? IrBinaryOp.LE : signed ? IrBinaryOp.LE_S : IrBinaryOp.LE_U;
            case GREATER_EQUAL -> {
                a = right;
                b = left;
                yield floating ? IrBinaryOp.LE : signed ? IrBinaryOp.LE_S : IrBinaryOp.LE_U;
            }
            // Equality and inequality use one instruction for every operand type.
            case EQUAL -> IrBinaryOp.EQ;
            case NOT_EQUAL -> IrBinaryOp.NE;
            default -> throw new IllegalStateException(operator + " is not a comparison");
        };
        fn.emit(new IrInstruction.Binary(result, op, irType, a, b, span));
        return result;
    }

    private Val logical(BinaryExpression binary) {
        Span span = binary.span();
        boolean isAnd = binary.operator() == BinaryOperator.LOGICAL_AND;
        int result = function.temporary();

        // All three blocks are created before the left operand is lowered, so the branch targets
        // exist when the current block is terminated.
        int rightBlock = fn.newBlock();
        int shortBlock = fn.newBlock();
        int join = fn.newBlock();

        int left = condition(binary.left());
        // For && a true left operand goes on to the right operand and a false one short-circuits;
        // for || the targets are swapped.
        fn.terminate(isAnd
            ? new IrTerminator.Branch(left, rightBlock, shortBlock, span)
            : new IrTerminator.Branch(left, shortBlock, rightBlock, span));

        fn.switchTo(rightBlock);
        int right = value(binary.right());
        // The right operand's truth is normalized to 0 or 1, so 5 && 7 yields 1 rather than 7.
        int truth = nonZero(right, model.convertedType(binary.right()).unqualified(), span);
        fn.emit(new IrInstruction.Move(result, IrType.I32, truth, span));
        fn.terminate(new IrTerminator.Jump(join, span));

        fn.switchTo(shortBlock);
        // The short-circuit result is fixed: 0 for && (left was false) and 1 for || (left was
        // true).
        fn.emit(IrInstruction.Const.i32(result, isAnd ? 0 : 1, span));
        fn.terminate(new IrTerminator.Jump(join, span));

        fn.switchTo(join);
        // The same temporary is written on both incoming paths, so after the join it holds
        // whichever value the taken path set.
        return new Val(result, IntegerType.INT);
    }

    /**
     * Produces 1 for a nonzero operand and 0 otherwise, comparing in the operand's own register
     * type.
     */
    private int nonZero(int register, CType type, Span span) {
        IrType irType = representation.registerType(type);
        int zero = function.temporary();
        fn.emit(new IrInstruction.Const(zero, irType, 0L, span));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, IrBinaryOp.NE, irType, register, zero, span));
        return result;
    }

    // ===------------------------------------------------------------------------------------=== Assignment, conditional, call

    private Val assignment(AssignmentExpression assignment) {
        Span span = assignment.span();
        CType targetType = model.typeOf(assignment.target()).unqualified();
        // A plain = has no binary operator; a compound operator such as += maps to its arithmetic
        // operator.
        BinaryOperator operator = assignment.operator().binaryOperator().orElse(null);

        if (operator == null) {
            // For a record the source is evaluated before the target's place, and the copy length
            // is the target type's size.
            if (targetType.isRecord()) {
                // Records are assigned by copying their bytes.
                int source = aggregate(assignment.value());
                Place target = place(assignment.target());
                int destination = addressOf(target, span);
                fn.emit(new IrInstruction.MemoryCopy(destination, source,
                    Math.toIntExact(representation.sizeOf(targetType)), span));
                // The result is the target's address.
                return new Val(destination, targetType);
            }
            // A scalar value is evaluated before the target's place and the stored register
            // doubles as the expression's result.
            int value = value(assignment.value());
            Place target = place(assignment.target());
            store(target, value, span);
            return new Val(value, targetType);
        }

        // Compound: convert the loaded value to the operation type, operate, convert back.
        Place target = place(assignment.target());
        int old = load(target, span);

        int updated;
        // Pointer += and -= scale the right operand by the pointee size, e.g. p += 2 on 4-byte
        // elements adds 8.
        if (targetType instanceof PointerType pointer) {
            int index = value(assignment.value());
            updated = pointerOffset(old, index, model.convertedType(assignment.value()),
                representation.sizeOf(pointer.pointee()), (operator == BinaryOperator.ADD) ? 1 : -1, span);
        } else if (operator == BinaryOperator.SHIFT_LEFT || operator == BinaryOperator.SHIFT_RIGHT) {
            // The operation type is the promoted type of the target.
            CType promoted = representation.layout().promote(targetType);
            int operand = conversions.convert(old, targetType, promoted, span);
            int count = shiftCount(assignment.value(), promoted, span);
            int shifted = arithmetic(operator, promoted, operand, count, span);
            updated = conversions.convert(shifted, promoted, targetType, span);
        } else {
            // The operation type is the common type, the right operand's converted type: convert
            // the loaded target to it, combine, then convert back.
            CType common = model.convertedType(assignment.value()).unqualified();
            int operand = conversions.convert(old, targetType, common, span);
            int value = value(assignment.value());
            int computed = arithmetic(operator, common, operand, value, span);
            updated = conversions.convert(computed, common, targetType, span);
        }
        store(target, updated, span);
        return new Val(updated, targetType);
    }

    /**
     * A cast. A void cast only evaluates its operand; otherwise the operand's conversion comes from
     * the analyzer's converted type, and the result carries the cast's type.
     */
    private Val cast(CastExpression cast) {
        // The cast's own type labels the result; the operand's register has already been converted
        // to it through the operand's converted type, so no conversion instruction is emitted
        // here.
        CType target = model.typeOf(cast).unqualified();
        if (target.isVoid()) {
            discard(cast.operand());
            return new Val(-1, VoidType.VOID);
        }
        return new Val(value(cast.operand()), target);
    }

    private Val conditional(ConditionalExpression conditional) {
        Span span = conditional.span();
        CType type = model.typeOf(conditional).unqualified();

        // All three blocks exist before the condition is lowered so the branch can name them.
        int thenBlock = fn.newBlock();
        int elseBlock = fn.newBlock();
        int join = fn.newBlock();

        // Exactly one operand is evaluated; each converts to the common type, which the analyzer
        // computed, and is stored before the join.
        int result = type.isVoid() ? -1 : function.temporary();
        IrType irType = type.isRecord() ? IrType.I64
            : type.isVoid() ? null : representation.registerType(type);

        int condition = condition(conditional.condition());
        // Only the taken arm runs, and each arm moves its value into the shared result register
        // before jumping to the join.
        fn.terminate(new IrTerminator.Branch(condition, thenBlock, elseBlock, span));

        fn.switchTo(thenBlock);
        branch(conditional.thenExpression(), type, result, irType, span);
        fn.terminate(new IrTerminator.Jump(join, span));

        fn.switchTo(elseBlock);
        branch(conditional.elseExpression(), type, result, irType, span);
        fn.terminate(new IrTerminator.Jump(join, span));

        fn.switchTo(join);
        return new Val(result, type);
    }

    /**
     * A non-void type arriving without a register type cannot be moved into the result and stops
     * lowering.
     */
    private void branch(Expression expression, CType type, int result, @Nullable IrType irType, Span span) {
        if (type.isVoid()) {
            discard(expression);
        } else if (irType == null) {
            throw new IllegalStateException("Conditional branch without a register type");
        } else {
            // A record arm moves its address; a scalar arm moves its value already converted to
            // the common type.
            int value = type.isRecord() ? aggregate(expression) : value(expression);
            fn.emit(new IrInstruction.Move(result, irType, value, span));
        }
    }

    private Val call(CallExpression call) {
        Span span = call.span();
        // Parentheses and generic selections around the callee are stripped so (f)(x) still counts
        // as a direct call to f.
        Expression callee = unparen(call.callee());

        FunctionSymbol direct = null;
        if (callee instanceof IdentifierExpression identifier
                && model.symbolOf(identifier).orElse(null) instanceof FunctionSymbol named) {
            direct = named;
        }

        // A recognised intrinsic that the module does not define is lowered in place.
        if (direct != null && !module.isDefined(direct) && intrinsic(direct, call)) {
            return new Val(-1, VoidType.VOID);
        }

        // An indirect call goes through a pointer-to-function: its callee type is the pointee.
        int calleeRegister = -1;
        FunctionType type;
        if (direct != null) {
            type = direct.type();
        } else {
            // For an indirect call the callee is evaluated before any argument, and its converted
            // type must be a pointer to a function or lowering stops.
            CType pointer = model.convertedType(call.callee()).unqualified();
            if (pointer instanceof PointerType p && p.pointee() instanceof FunctionType f) {
                type = f;
            } else {
                throw new IllegalStateException("Call through " + pointer);
            }
            calleeRegister = value(call.callee());
        }

        CType returnType = type.returnType().unqualified();
        List<Integer> arguments = new ArrayList<>();
        int resultAddress = -1;

        // A structure or union result travels as a hidden pointer in the first argument.
        if (returnType.isRecord()) {
            int local = function.addTemporaryLocal("result", returnType,
                representation.sizeOf(returnType), representation.alignmentOf(returnType));
            resultAddress = function.temporary();
            fn.emit(new IrInstruction.LocalAddress(resultAddress, local, span));
            arguments.add(resultAddress);
        }

        List<FunctionType.Parameter> parameters = type.parameters();
        List<Integer> variadicValues = new ArrayList<>();
        List<CType> variadicTypes = new ArrayList<>();
        for (int index = 0; index < call.arguments().size(); index++) {
            Expression argument = call.arguments().get(index);
            if (index < parameters.size()) {
                CType parameterType = parameters.get(index).type().unqualified();
                // Each record argument gets its own copy in a new frame slot, so the callee works
                // on a copy and the caller's object is untouched.
                if (parameterType.isRecord()) {
                    // By value: the argument is copied into a frame slot whose address is passed.
                    int source = aggregate(argument);
                    int copy = function.addTemporaryLocal("arg", parameterType,
                        representation.sizeOf(parameterType), representation.alignmentOf(parameterType));
                    int copyAddress = function.temporary();
                    fn.emit(new IrInstruction.LocalAddress(copyAddress, copy, argument.span()));
                    fn.emit(new IrInstruction.MemoryCopy(copyAddress, source,
                        Math.toIntExact(representation.sizeOf(parameterType)), argument.span()));
                    arguments.add(copyAddress);
                } else {
                    // The declared parameter type converts the argument.
                    arguments.add(value(argument));
                }
            } else {
                // Variadic arguments are evaluated in source order and packed once every
                // argument has been evaluated.
                variadicValues.add(value(argument));
                variadicTypes.add(model.convertedType(argument).unqualified());
            }
        }

        // A variadic call's trailing arguments travel through one storage object.
        if (type.isVariadic()) {
            // The spill appends the count and the array base after the fixed arguments and any
            // hidden result pointer.
            spillVariadicArguments(variadicValues, variadicTypes, arguments, span);
        }

        int destination = IrInstruction.NONE;
        IrType resultType = null;
        // Only a scalar non-void result gets a destination register; void results get none and
        // record results come back through the hidden slot.
        if (!returnType.isVoid() && !returnType.isRecord()) {
            destination = function.temporary();
            resultType = representation.registerType(returnType);
        }

        // A defined function is called by its module index; an undefined direct callee becomes a
        // syscall by the module's syscall index; anything else calls through the pointer register.
        if (direct != null && module.isDefined(direct)) {
            fn.emit(new IrInstruction.Call(destination, resultType,
                module.functionIndex(direct), arguments, span));
        } else if (direct != null) {
            fn.emit(new IrInstruction.Syscall(destination, resultType,
                module.syscallIndex(direct), arguments, span));
        } else {
            fn.emit(new IrInstruction.IndirectCall(destination, resultType, calleeRegister, arguments, span));
        }

        // A noreturn callee never comes back: end the block and continue in a fresh one that
        // nothing branches to.
        if (direct != null && direct.isNoreturn()) {
            fn.terminate(new IrTerminator.Unreachable(span));
            fn.switchTo(fn.newBlock());
        }

        // A record result is the hidden slot's address; otherwise the destination, which stays
        // IrInstruction.NONE for a void call.
        return returnType.isRecord() ? new Val(resultAddress, returnType) : new Val(destination, returnType);
    }

    /**
     * Lowers the trap and unreachable intrinsics: each ends its block, and lowering continues in a
     * fresh block nothing branches to.
     *
     * @return whether the callee was an intrinsic
     */
    private boolean intrinsic(FunctionSymbol callee, CallExpression call) {
        Span span = call.span();
        // Names are matched exactly, and any other name makes this return false so the caller
        // falls through to an ordinary call.
        if (callee.name().equals("__telretra_trap")) {
            // A constant integer first argument gives the trap reason, clamped at zero; otherwise
            // the arguments are evaluated for their effects.
            int reason = 0;
            if (!call.arguments().isEmpty()
                    && model.constantValue(call.arguments().getFirst()).orElse(null) instanceof IntegerValue value) {
                // The folded value is cut to int and negatives become 0, e.g. -3 gives reason 0
                // and 7 gives 7; when it folds, none of the arguments is evaluated.
                reason = Math.max(0, (int) value.longValue());
            } else {
                for (Expression argument : call.arguments()) {
                    discard(argument);
                }
            }
            // Both intrinsics terminate the current block and move emission to a new block, so
            // code after them still has somewhere to go.
            fn.terminate(new IrTerminator.Trap(reason, span));
            fn.switchTo(fn.newBlock());
            return true;
        }
        if (callee.name().equals("__telretra_unreachable")) {
            for (Expression argument : call.arguments()) {
                discard(argument);
            }
            fn.terminate(new IrTerminator.Unreachable(span));
            fn.switchTo(fn.newBlock());
            return true;
        }
        return false;
    }

    /**
     * Stores the trailing arguments of a variadic call, already evaluated in source order, as
     * 64-bit slots of a frame array, then appends the argument count and the array's base address
     * to the call's arguments.
     */
    private void spillVariadicArguments(List<Integer> values, List<CType> types,
                                        List<Integer> arguments, Span span) {
        // With no trailing arguments the base is 0 and no frame array is allocated, but the count
        // and base are still appended.
        int count = values.size();
        int base = function.temporary();
        if (count == 0) {
            // No trailing arguments: the base is a null pointer.
            fn.emit(IrInstruction.Const.i64(base, 0L, span));
        } else {
            // The array holds one 8-byte slot per argument with 8-byte alignment, so the third
            // argument sits at byte offset 16.
            int local = function.addTemporaryLocal("va",
                ArrayType.of(IntegerType.LONG_LONG, count), 8L * count, 8);
            fn.emit(new IrInstruction.LocalAddress(base, local, span));
            for (int slot = 0; slot < count; slot++) {
                // Each slot's temporaries are released after its store, so the conversions for
                // later slots reuse the same temporary numbers.
                int mark = function.temporaryMark();
                CType type = types.get(slot);
                int value = values.get(slot);
                // Floating arguments are stored with the 64-bit floating memory type.
                if (type.isFloating()) {
                    fn.emit(new IrInstruction.Store(IrMemoryType.F64, base, value, 8 * slot, span));
                } else if (type.isInteger()) {
                    // Integers are widened to 64 bits.
                    Representation.IntegerShape shape = representation.shape(type);
                    int wide = conversions.widenToI64(value, shape, span);
                    fn.emit(new IrInstruction.Store(IrMemoryType.I64, base, wide, 8 * slot, span));
                } else if (type.isPointer() || type instanceof NullptrType) {
                    // Pointers and nullptr values are already 64-bit and are stored as they are.
                    fn.emit(new IrInstruction.Store(IrMemoryType.I64, base, value, 8 * slot, span));
                } else {
                    // Aggregate variadic arguments are not supported.
                    module.sink.report(DiagnosticCode.UNSUPPORTED_CONSTRUCT, span,
                        "construct", Phrase.AGGREGATE_VARIADIC_ARGUMENT);
                }
                // Each slot's temporaries are released once its store is emitted.
                function.releaseTemporaries(mark);
            }
        }
        // The count is an i32 and goes before the base address in the argument list.
        int countRegister = function.temporary();
        fn.emit(IrInstruction.Const.i32(countRegister, count, span));
        arguments.add(countRegister);
        arguments.add(base);
    }
}
