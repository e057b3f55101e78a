package telretra.lang.types;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A function type: a return type, the parameters, and whether it is variadic. A function never
 * returns an array or a function.
 */
public record FunctionType(CType returnType, List<FunctionType.Parameter> parameters,
                           boolean isVariadic) implements CType {

    /**
     * A function parameter: its type and, if it was named, its name.
     */
    public record Parameter(CType type, @Nullable String name) {
        public static Parameter of(CType type) {
            // A null name marks an unnamed parameter.
            return new Parameter(type, null);
        }
    }

    public FunctionType {
        // Rejects both; functions may still return pointers to arrays or functions.
        if (returnType.isArray() || returnType.isFunction()) {
            throw new IllegalArgumentException("Functions cannot return " + returnType);
        }
        // Copies into an immutable list so the record cannot change behind a caller, and rejects
        // null elements.
        parameters = List.copyOf(parameters);
    }

    public static FunctionType of(CType returnType, List<CType> parameterTypes) {
        // Builds an unnamed, non-variadic signature.
        return new FunctionType(returnType, parameterTypes.stream().map(Parameter::of).toList(), false);
    }

    @Override
    public Qualifiers qualifiers() {
        return Qualifiers.NONE;
    }

    @Override
    public CType withQualifiers(Qualifiers newQualifiers) {
        // Functions carry no qualifiers, so qualifying one is a no-op and unqualified() returns
        // this.
        return this;
    }

    @Override
    public boolean isFunction() {
        return true;
    }

    @Override
    public boolean isComplete() {
        // A function type has no size, so it is never complete.
        return false;
    }

    @Override
    public boolean isCompatibleWith(CType other) {
        if (!(other instanceof FunctionType f) || f.isVariadic != isVariadic
                || f.parameters.size() != parameters.size()
                || !f.returnType.isCompatibleWith(returnType)) {
            return false;
        }
        // Parameters are compared without their top-level qualifiers.
        for (int i = 0; i < parameters.size(); i++) {
            // Parameter names are ignored; only types take part.
            CType mine = parameters.get(i).type().unqualified(), theirs = f.parameters.get(i).type().unqualified();
            if (!mine.isCompatibleWith(theirs)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return spelling();
    }
}
