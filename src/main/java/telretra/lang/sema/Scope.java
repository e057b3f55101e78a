package telretra.lang.sema;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.TagDeclaration;

/** A lexical scope: ordinary identifiers and tags, linked to enclosing scopes (C23 6.2.1). */
public final class Scope {
    public enum Kind {
        FILE,
        FUNCTION,
        FUNCTION_PROTOTYPE,
        BLOCK
    }

    private final Kind kind;
    private final @Nullable Scope parent;
    /**
     * Linked maps keep declaration order, which is the order symbols() and tags() report.
     */
    private final Map<String, Symbol> ordinary = new LinkedHashMap<>();
    /**
     * Tags form a separate namespace, so a tag and an ordinary identifier may share a name.
     */
    private final Map<String, TagDeclaration> tags = new LinkedHashMap<>();

    Scope(Kind kind, @Nullable Scope parent) {
        this.kind = kind;
        this.parent = parent;
    }

    public Kind kind() {
        return kind;
    }

    public Optional<Scope> parent() {
        return Optional.ofNullable(parent);
    }

    /** The nearest declaration of {@code name} visible from here. */
    public Optional<Symbol> lookup(String name) {
        // Searches outward to the file scope, so the innermost declaration hides outer ones.
        for (Scope s = this; s != null; s = s.parent) {
            Symbol symbol = s.ordinary.get(name);
            if (symbol != null) {
                return Optional.of(symbol);
            }
        }
        return Optional.empty();
    }

    /** The declaration of {@code name} in this scope only. */
    public Optional<Symbol> lookupLocal(String name) {
        return Optional.ofNullable(ordinary.get(name));
    }

    /** The tag declaration named {@code name} visible from here. */
    public Optional<TagDeclaration> lookupTag(String name) {
        for (Scope s = this; s != null; s = s.parent) {
            TagDeclaration tag = s.tags.get(name);
            if (tag != null) {
                return Optional.of(tag);
            }
        }
        return Optional.empty();
    }

    /** The tag declaration named {@code name} in this scope only. */
    public Optional<TagDeclaration> lookupLocalTag(String name) {
        return Optional.ofNullable(tags.get(name));
    }

    /** All ordinary names declared directly in this scope. */
    public Collection<Symbol> symbols() {
        // Returns a read-only view, not a copy, so later declarations in this scope show up in it.
        return Collections.unmodifiableCollection(ordinary.values());
    }

    /** All tags declared directly in this scope. */
    public Collection<TagDeclaration> tags() {
        return Collections.unmodifiableCollection(tags.values());
    }

    /**
     * The search includes this scope itself.
     */
    Optional<Scope> enclosing(Kind wanted) {
        for (Scope s = this; s != null; s = s.parent) {
            if (s.kind == wanted) {
                return Optional.of(s);
            }
        }
        return Optional.empty();
    }

    void declare(String name, Symbol symbol) {
        // A second declaration of the same name in this scope silently replaces the first, so
        // redeclaration checks must run before this call.
        ordinary.put(name, symbol);
    }

    void declareTag(String name, TagDeclaration tag) {
        tags.put(name, tag);
    }

    @Override
    public String toString() {
        return kind + " scope (" + ordinary.size() + " names, " + tags.size() + " tags)";
    }
}
