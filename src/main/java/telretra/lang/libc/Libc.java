package telretra.lang.libc;

import java.util.List;

import telretra.lang.vm.SyscallDescriptor;
import telretra.lang.vm.SyscallTable;

/**
 * The C library as syscalls: {@code <stdio.h>}, {@code <stdlib.h>}, {@code <string.h>},
 * {@code <ctype.h>}, {@code <math.h>} and the runtime hooks the other headers call
 * ({@code assert}, {@code errno}, {@code va_arg}, classification, {@code <time.h>}). A program's
 * syscall table starts from {@link #builder()}; the API functions are bound on top of it.
 */
public final class Libc {

  private static final List<SyscallDescriptor> DESCRIPTORS = builder().build().bindings().stream()
      .map(SyscallTable.SyscallBinding::descriptor)
      .toList();

  private Libc() {}

  /** A fresh builder holding every libc binding. */
  public static SyscallTable.Builder builder() {
    SyscallTable.Builder builder = SyscallTable.builder();
    Stdio.bind(builder);
    Stdlib.bind(builder);
    Strings.bind(builder);
    Ctype.bind(builder);
    Maths.bind(builder);
    RuntimeHelpers.bind(builder);
    return builder;
  }

  /** The descriptor of every libc syscall, in binding order. */
  public static List<SyscallDescriptor> descriptors() {
    return DESCRIPTORS;
  }
}
