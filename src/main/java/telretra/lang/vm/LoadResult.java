/*
 * Reports the outcome of loading a program: Loaded carries the VM, Refused a non-empty list of
 * verification problems. orThrow tells them apart through a call site made by
 * RuntimeCompat.typeSwitch; the bootstrap handle and that call site are kept in the two cells of
 * Linkage, shared by all threads, and racing threads all use the first value stored. A failure
 * while linking is kept in place of the value, so every later call throws the same error instead
 * of linking again.
 */
package telretra.lang.vm;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.MatchException;
import telretra.compat.RuntimeCompat;
import telretra.lang.bytecode.VerificationProblem;

public sealed interface LoadResult
        permits LoadResult.Loaded, LoadResult.Refused {

    /**
     * The program loaded into a virtual machine, ready to be invoked.
     *
     * @param vm
     *          A loaded program.
     */
    record Loaded(VirtualMachine vm) implements LoadResult {
    }

    /**
     * The program failed verification.
     *
     * @param problems
     *          At least one problem.
     */
    record Refused(List<VerificationProblem> problems) implements LoadResult {

        public Refused {
            // The list is copied before the check, so a later change to the caller's list cannot
            // empty a refusal; a null list or element throws NullPointerException.
            problems = List.copyOf(problems);
            if (problems.isEmpty()) {
                throw new IllegalArgumentException("A refusal needs at least one problem");
            }
        }
    }

    default VirtualMachine orThrow() {
        Objects.requireNonNull(this);
        LoadResult result = this;
        // Index 0 matches Loaded and 1 matches Refused, following the order in which the classes
        // are passed at linking; a restart of 0 tests from the first label.
        switch (switchIndex(result, 0)) {
            case 0: {
                Loaded loaded = (Loaded) result;
                return loaded.vm();
            }
            case 1: {
                Refused refused = (Refused) result;
                throw new IllegalStateException("Program refused: " + refused.problems());
            }
            // Any other index from the switch ends here.
            default:
                throw new MatchException(null, null);
        }
    }

    // The type switch in orThrow is linked through RuntimeCompat.typeSwitch. The first call links
    // it and keeps the outcome; later calls reuse it, and a linkage failure is rethrown as is.

    /**
     * Returns the case index of {@code result}, linking the switch on first use.
     */
    private static int switchIndex(LoadResult result, int restart) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The call site's target must have exactly the type (LoadResult, int)int, which
                // site checks before the site is kept.
                linked = Linkage.keep(
                        0,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "typeSwitch",
                                switchType(),
                                Loaded.class,
                                Refused.class),
                        null);
            } catch (LinkageError error) {
                // The error, including a BootstrapMethodError from site or an error thrown by
                // bootstrapHandle, is stored so the next call throws it without relinking.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type, so the int cast and argument types must match
            // switchType. pass rethrows whatever arrives, stored linkage errors included, without
            // wrapping it.
            return (int) ((CallSite) linked.get()).getTarget()
                    .invokeExact(result, restart);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns the handle of the {@code typeSwitch} bootstrap, looked up once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                RuntimeCompat.class,
                                "typeSwitch",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions become the matching LinkageError so they can be stored and
                // rethrown like the others.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws a stored error, which switchIndex catches as a LinkageError and stores in cell 0
        // as well.
        return (MethodHandle) linked.get();
    }

    /**
     * Returns the method type of the bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                Object[].class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Returns the method type at the dispatch site.
     */
    private static MethodType switchType() {
        Class<?>[] parameters = {LoadResult.class, int.class};
        return MethodType.methodType(int.class, parameters);
    }

    final class Linkage {

        /**
         * Cell 0 holds the switch's call site, cell 1 the bootstrap handle; each is null until
         * first stored.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored in a cell is kept: if two threads race, the loser's
            // value is dropped and both return the winner's.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the given arguments and checks that it made a call site of
         * the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, since the arguments are the lookup,
                // the name, the type and then the labels.
                if (!((CallSite) made).getTarget().type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass unchanged; any other throwable is wrapped in BootstrapMethodError,
                // so the caller can store it as a LinkageError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception's type picks the
            // error, e.g. NoSuchMethodException becomes NoSuchMethodError and an unlisted type
            // IncompatibleClassChangeError, with the original cause, or the exception itself, as
            // its cause.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is unchecked, so the original throwable, checked or not, is thrown
         * unchanged; the RuntimeException return type lets callers write throw pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
