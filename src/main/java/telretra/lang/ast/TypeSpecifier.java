package telretra.lang.ast;

/** A type specifier. */
public sealed interface TypeSpecifier extends TypeSpecifierQualifier
        permits AtomicTypeSpecifier, BitIntTypeSpecifier, EnumSpecifier,
        PrimitiveTypeSpecifier, StructOrUnionSpecifier, TypedefName, TypeofSpecifier {}
