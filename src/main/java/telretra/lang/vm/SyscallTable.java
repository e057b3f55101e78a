package telretra.lang.vm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.lang.bytecode.SyscallImport;
import telretra.lang.bytecode.VerificationProblem;
import telretra.lang.bytecode.VerificationRule;

/**
 * An immutable mapping from syscall names to their host implementations.
 */
public final class SyscallTable {
    /**
     * A syscall's declaration and the host implementation behind it.
     */
    public record SyscallBinding(SyscallDescriptor descriptor, Syscall syscall) {}

    private final Map<String, SyscallBinding> bindings;

    private SyscallTable(Map<String, SyscallBinding> bindings) {
        // The map is copied before wrapping, so later binds on the builder never reach a built
        // table, and bind order is kept.
        this.bindings = Collections.unmodifiableMap(new LinkedHashMap<>(bindings));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A table with no bindings.
     */
    public static SyscallTable empty() {
        return new SyscallTable(Map.of());
    }

    /**
     * Returns null for an unbound name.
     */
    public @Nullable SyscallBinding find(String name) {
        return bindings.get(name);
    }

    public List<SyscallBinding> bindings() {
        // Returns an unmodifiable copy in bind order.
        return List.copyOf(bindings.values());
    }

    /**
     * Resolves a module's imports by name, index by index. An unbound name or a differing
     * argument count is reported to {@code problems}.
     *
     * @return one entry per import, {@code null} when the syscall is unbound or its argument
     *     count differs
     */
    public List<@Nullable SyscallBinding> resolve(List<SyscallImport> imports,
                                                  List<VerificationProblem> problems) {
        // The result has exactly one entry per import, at the import's index, so callers can index
        // it by import number. Problems are appended, not thrown, so every unresolved or
        // mismatched import is reported in one pass.
        List<@Nullable SyscallBinding> resolved = new ArrayList<>(imports.size());
        for (int index = 0; index < imports.size(); index++) {
            SyscallImport request = imports.get(index);
            SyscallBinding binding = bindings.get(request.name());
            if (binding == null) {
                problems.add(new VerificationProblem(-1, -1, VerificationRule.UNRESOLVED_SYSCALL,
                        "syscall " + index + " '" + request.name()
                                + "' has no binding"));
            } else if (binding.descriptor().argumentCount() != request.argumentCount()) {
                problems.add(new VerificationProblem(-1, -1, VerificationRule.SYSCALL_SIGNATURE_MISMATCH,
                        "syscall '" + request.name() + "' imported with " + request.argumentCount()
                                + " arguments, bound with " + binding.descriptor().argumentCount()));
                // A mismatched binding is dropped, so callers treat it the same as an unbound one.
                // Only one problem is recorded per import.
                binding = null;
            }
            resolved.add(binding);
        }
        return resolved;
    }

    /**
     * Builds a {@link SyscallTable}; binding a name twice is an error.
     */
    public static final class Builder {
        private final Map<String, SyscallBinding> bindings = new LinkedHashMap<>();

        private Builder() {}

        public Builder bind(SyscallDescriptor descriptor, Syscall syscall) {
            // Duplicates are detected by name alone. A second bind of the same name throws even
            // with an identical descriptor.
            if (bindings.containsKey(descriptor.name())) {
                throw new IllegalArgumentException("Syscall " + descriptor.name() + " bound twice");
            }
            bindings.put(descriptor.name(), new SyscallBinding(descriptor, syscall));
            return this;
        }

        public Builder bind(String name, int argumentCount, int cost, String signature,
                            Syscall syscall) {
            return bind(new SyscallDescriptor(name, argumentCount, cost, signature), syscall);
        }

        /**
         * Adds every binding of another table. Duplicate names are errors, as in {@link #bind}.
         */
        public Builder bindAll(SyscallTable table) {
            // A name already in this builder throws partway through, and the other table's
            // bindings before it stay added.
            for (SyscallBinding binding : table.bindings.values()) {
                bind(binding.descriptor(), binding.syscall());
            }
            return this;
        }

        public SyscallTable build() {
            // The table copies the map, so the builder stays usable and later binds leave built
            // tables unchanged.
            return new SyscallTable(bindings);
        }
    }
}
