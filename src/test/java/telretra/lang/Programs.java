/*
 * Test helper that compiles C source text the way the mod does and runs it on a virtual machine
 * that has only the libc bound. The compile step puts one main file and any in-memory headers into
 * a fresh SourceManager. It sums the libc and API call costs into one map and adds the standard
 * headers on top of the workspace. The run step loads the successful result, queues the console
 * lines, closes stdin and keeps running until the machine stops suspending.
 */
package telretra.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;
import java.util.Map;

import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.compile.CompilationRequest;
import telretra.lang.compile.CompilationResult;
import telretra.lang.compile.Compiler;
import telretra.lang.compile.CompilerOptions;
import telretra.lang.libc.Libc;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.libc.Stdin;
import telretra.lang.preprocess.InMemoryIncludeResolver;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.vm.SyscallDescriptor;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmOptions;
import telretra.lang.vm.VmStatus;

/**
 * Compiles small programs the way the mod does (one main file, workspace headers, the libc and API
 * costs) and runs them on the libc alone.
 */
public final class Programs {

  private Programs() {}

  /** A compiled program and the sources it was compiled from. */
  public record Compiled(SourceManager sources, SourceFile main, CompilationResult result) {

    /**
     * Fails the test with the result's text when compilation did not succeed, so callers can chain
     * straight to the program.
     */
    public CompilationResult.Success success() {
      return assertInstanceOf(CompilationResult.Success.class, result, () -> result.toString());
    }
  }

  public static Compiled compile(String text) {
    return compile(text, Map.of(), LanguageProfile.everything());
  }

  /**
   * Each header in the map becomes an includable workspace file, keyed by its include name, and
   * the profile limits which language features the main file may use.
   */
  public static Compiled compile(String text, Map<String, String> headers, LanguageProfile profile) {
    SourceManager sources = new SourceManager();
    SourceFile main = sources.add("main.c", text);
    var workspace = InMemoryIncludeResolver.ofHeaders(sources, headers, List.of());
    // The API costs are put after the libc ones, so an API function that shares a libc name keeps
    // the API cost.
    Map<String, Integer> costs = new java.util.LinkedHashMap<>();
    for (SyscallDescriptor descriptor : Libc.descriptors()) {
      costs.put(descriptor.name(), descriptor.cost());
    }
    for (ApiFunctionInfo info : ApiFunctions.ALL) {
      costs.put(info.name(), info.cost());
    }
    // The profile is checked only for real source ids whose path is outside the "<telretra>/"
    // prefix, so constructs inside built-in headers are not refused by a narrow profile.
    CompilationRequest request = CompilationRequest.of(main, sources, new CompilerOptions(costs, false))
        .withProfile(profile, id -> id != -1 && !sources.get(id).path().startsWith("<telretra>/"))
        .withIncludes(StandardHeaders.withWorkspace(sources, workspace));
    return new Compiled(sources, main, Compiler.compile(request));
  }

  public static VirtualMachine load(Compiled compiled) {
    return VirtualMachine.load(compiled.success().program(), Libc.builder().build(), VmOptions.defaults())
        .orThrow();
  }

  /** Runs to the end with the given console lines queued, and returns the machine. */
  public static VirtualMachine run(Compiled compiled, String... input) {
    VirtualMachine vm = load(compiled);
    for (String line : input) {
      Stdin.deliver(vm, line);
    }
    // Stdin is closed after the queued lines, so the program sees end of input once it has read
    // them.
    Stdin.close(vm);
    // Each slice allows 10,000,000 steps; a SUSPENDED machine is retried and run for another
    // slice, and any other status ends the loop and is left for the caller to check.
    VmStatus status = vm.run(10_000_000);
    while (status == VmStatus.SUSPENDED) {
      vm.retry();
      status = vm.run(10_000_000);
    }
    return vm;
  }

  /** The console output of a program that must compile and halt cleanly. */
  public static String output(String text, String... input) {
    VirtualMachine vm = run(compile(text), input);
    // On failure the message shows the fault and the output so far, which places where the program
    // stopped.
    assertEquals(VmStatus.HALTED, vm.status(), () -> "fault: " + vm.fault() + "\n" + vm.consoleOutput());
    return vm.consoleOutput();
  }
}
