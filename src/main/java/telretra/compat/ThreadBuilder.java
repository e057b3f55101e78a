/*
 * Declares a chainable thread configuration: every setter returns a ThreadBuilder, so calls can be
 * chained before unstarted, start or factory turns the configuration into a thread or into a
 * ThreadFactory.
 */
package telretra.compat;

import java.util.concurrent.ThreadFactory;

/** A thread configuration, building unstarted threads or a factory for an executor. */
public interface ThreadBuilder {
    ThreadBuilder name(String name);

    ThreadBuilder name(String prefix, long start);

    ThreadBuilder daemon(boolean on);

    ThreadBuilder daemon();

    ThreadBuilder priority(int priority);

    ThreadBuilder stackSize(long size);

    ThreadBuilder group(ThreadGroup group);

    ThreadBuilder inheritInheritableThreadLocals(boolean inherit);

    ThreadBuilder uncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler);

    Thread unstarted(Runnable task);

    Thread start(Runnable task);

    ThreadFactory factory();
}
