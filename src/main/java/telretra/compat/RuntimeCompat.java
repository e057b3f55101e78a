package telretra.compat;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.runtime.SwitchBootstraps;
import java.util.List;
import java.util.concurrent.ThreadFactory;

/** Platform helpers that the compiler, the virtual machine and the content runtime share. */
public final class RuntimeCompat {
    private RuntimeCompat() {
    }

    /** Returns the first element of {@code list}; throws if it is empty. */
    public static <T> T getFirst(List<T> list) {
        return list.getFirst();
    }

    /** Returns the last element of {@code list}; throws if it is empty. */
    public static <T> T getLast(List<T> list) {
        return list.getLast();
    }

    /** Returns a reverse-ordered view of {@code list}. */
    public static <T> List<T> reversed(List<T> list) {
        return list.reversed();
    }

    /** Clamps {@code value} into {@code [min, max]}. */
    public static int clamp(long value, int min, int max) {
        return Math.clamp(value, min, max);
    }

    /** Divides, rounding toward positive infinity. */
    public static long ceilDiv(long dividend, long divisor) {
        return Math.ceilDiv(dividend, divisor);
    }

    /** Appends {@code count} copies of {@code c} to {@code builder}. */
    public static void sbRepeat(StringBuilder builder, char c, int count) {
        builder.repeat(c, count);
    }

    /** A builder of platform threads. */
    public static ThreadBuilder ofPlatform() {
        return new Platform(Thread.ofPlatform());
    }

    /** The bootstrap of a pattern switch over types, as the language links it. */
    public static CallSite typeSwitch(MethodHandles.Lookup lookup, String name, MethodType type, Object... labels) {
        return SwitchBootstraps.typeSwitch(lookup, name, type, labels);
    }

    private record Platform(Thread.Builder.OfPlatform builder) implements ThreadBuilder {
        @Override
        public ThreadBuilder name(String name) {
            builder.name(name);
            return this;
        }

        @Override
        public ThreadBuilder name(String prefix, long start) {
            builder.name(prefix, start);
            return this;
        }

        @Override
        public ThreadBuilder daemon(boolean on) {
            builder.daemon(on);
            return this;
        }

        @Override
        public ThreadBuilder daemon() {
            return daemon(true);
        }

        @Override
        public ThreadBuilder priority(int priority) {
            builder.priority(priority);
            return this;
        }

        @Override
        public ThreadBuilder stackSize(long size) {
            builder.stackSize(size);
            return this;
        }

        @Override
        public ThreadBuilder group(ThreadGroup group) {
            builder.group(group);
            return this;
        }

        @Override
        public ThreadBuilder inheritInheritableThreadLocals(boolean inherit) {
            builder.inheritInheritableThreadLocals(inherit);
            return this;
        }

        @Override
        public ThreadBuilder uncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
            builder.uncaughtExceptionHandler(handler);
            return this;
        }

        @Override
        public Thread unstarted(Runnable task) {
            return builder.unstarted(task);
        }

        @Override
        public Thread start(Runnable task) {
            return builder.start(task);
        }

        @Override
        public ThreadFactory factory() {
            return builder.factory();
        }
    }
}
