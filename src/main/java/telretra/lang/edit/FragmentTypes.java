package telretra.lang.edit;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.CallExpression;
import telretra.lang.ast.Expression;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.sema.Scope;
import telretra.lang.sema.Symbol;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.PointerType;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;

/**
 * Stateless type queries over a parsed fragment, dispatching a {@code switch} over the
 * {@link Expression}/{@link CType} families. It types a chain through identifier scopes, the
 * base-expression cases and {@code ->} pointer auto-deref, and resolves the record a chain denotes to
 * its member list, flattening anonymous struct/union members.
 */
final class FragmentTypes {

    private FragmentTypes() {
    }

    /**
     * The declared type {@code expression} has, or {@code null} when it cannot be typed from
     * {@code scope}: an identifier types as its symbol's type, a member access as the member's type in
     * the operand's record (the {@code ->} operator dereferencing a pointer), a subscript as the element
     * type, a call as its callee's return type, a dereference as the pointee or element, an address-of
     * as a pointer to the operand's type, and a parenthesised or incremented expression as its operand's
     * type. Any other expression types {@code null}.
     */
    static @Nullable CType typeOf(Expression expression, Scope scope) {
        return switch (expression) {
            case IdentifierExpression id -> scope.lookup(id.name()).map(Symbol::type).orElse(null);
            // A parenthesised expression types as its content (so a chain through it keeps its type).
            case ParenthesizedExpression p -> typeOf(p.expression(), scope);
            case MemberExpression m -> {
                CType operand = typeOf(m.object(), scope);
                // A null operand skips the record lookup, so an untyped chain such as an unknown
                // identifier followed by a member stays untyped instead of failing.
                TagDeclaration record = operand == null ? null : recordOf(operand, m.operator());
                yield record == null ? null
                        : record.findMember(m.member().name()).map(TagDeclaration.Member::type).orElse(null);
            }
            // A subscript types as the element of its array or pointer base.
            case SubscriptExpression s -> {
                CType array = typeOf(s.array(), scope);
                yield array == null ? null : elementOf(array);
            }
            // A call's type is its callee's return type: the callee is a function or a function pointer.
            case CallExpression c -> {
                CType callee = typeOf(c.callee(), scope);
                // Only one pointer level is unwrapped, so a call through a function pointer types
                // as the return type, while a pointer to a function pointer types null.
                CType function = callee instanceof PointerType p ? p.pointee() : callee;
                yield function instanceof FunctionType f ? f.returnType() : null;
            }
            // A unary expression types by operator: a dereference is the pointee/element; an address-of is
            // a pointer to the operand's type. Every other unary operator types null.
            case UnaryExpression u -> {
                CType operand = typeOf(u.operand(), scope);
                // This check comes before the operator switch, so neither elementOf nor
                // PointerType.to ever receives a null operand.
                if (operand == null) {
                    yield null;
                }
                yield switch (u.operator()) {
                    case DEREFERENCE -> elementOf(operand);
                    // The operand's type is wrapped as it is, qualifiers included, so taking the
                    // address of a const int types as a pointer to const int.
                    case ADDRESS_OF -> PointerType.to(operand);
                    default -> null;
                };
            }
            // An increment yields its operand's type.
            case PostfixIncrementExpression p -> typeOf(p.operand(), scope);
            case PrefixIncrementExpression p -> typeOf(p.operand(), scope);
            // Any other expression is untyped.
            default -> null;
        };
    }

    /**
     * The record (struct/union) a value of {@code type} denotes for member access by {@code operator}:
     * an arrow auto-dereferences a pointer to its pointee (a non-pointer gives {@code null}),
     * {@code unqualified()}-peels qualifiers, and a struct/union's declaration is returned when it is
     * complete; {@code null} otherwise.
     */
    static @Nullable TagDeclaration recordOf(CType type, MemberAccessOperator operator) {
        CType object = type;
        if (operator == MemberAccessOperator.ARROW) {
            // The pointer test runs on the type before qualifiers are peeled, so only a
            // PointerType value can be auto-dereferenced by an arrow.
            if (!(object instanceof PointerType pointer)) {
                return null;
            }
            object = pointer.pointee();
        }
        // Qualifiers are peeled after the arrow dereference, so a pointer to a const struct still
        // resolves to that struct's declaration.
        CType unqualified = object.unqualified();
        TagDeclaration resolved = switch (unqualified) {
            case StructType s -> s.declaration();
            case UnionType u -> u.declaration();
            default -> null;
        };
        // A forward-declared record yields null, so a member access on it types null and its empty
        // member list is never offered.
        return resolved == null || !resolved.isComplete() ? null : resolved;
    }

    /**
     * The members visible directly on {@code record}: the declared named members, with an anonymous
     * struct/union member of complete type opened up to the members it exposes (recursively, so a
     * nested anonymous record's names are included too). A named member is always listed.
     */
    static List<TagDeclaration.Member> visibleMembers(TagDeclaration record) {
        List<TagDeclaration.Member> members = new ArrayList<>();
        collectMembers(record, members);
        return members;
    }

    private static void collectMembers(TagDeclaration record, List<TagDeclaration.Member> into) {
        // Members come out in declaration order, with an anonymous record's members spliced in
        // where that member sits; duplicate names are kept.
        for (TagDeclaration.Member member : record.members()) {
            if (!member.isAnonymous()) {
                into.add(member);
                continue;
            }
            // An anonymous member: open it only when its record is complete.
            CType type = member.type().unqualified();
            TagDeclaration nested = switch (type) {
                case StructType s -> s.declaration();
                case UnionType u -> u.declaration();
                default -> null;
            };
            // An anonymous member that is not a record, or whose record is incomplete, contributes
            // no names.
            if (nested != null && nested.isComplete()) {
                collectMembers(nested, into);
            }
        }
    }

    /**
     * The element type an index/dereference of {@code type} yields: an array yields its element, a
     * pointer its pointee, and any other type {@code null}.
     */
    private static @Nullable CType elementOf(CType type) {
        // Qualifiers are peeled first, so a const-qualified array or pointer still indexes and
        // dereferences.
        CType unqualified = type.unqualified();
        return switch (unqualified) {
            case ArrayType a -> a.element();
            case PointerType p -> p.pointee();
            default -> null;
        };
    }

}
