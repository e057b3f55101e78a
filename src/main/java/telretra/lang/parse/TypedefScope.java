/*
 * Tracks, through a stack of nested scopes, whether each identifier currently names a typedef or
 * an ordinary declaration, with the innermost declaration winning. The file scope is created
 * first, pre-declares one typedef name and can never be popped.
 */
package telretra.lang.parse;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/** Lexical namespace deciding whether an identifier currently names a type. */
public final class TypedefScope {
  private final Deque<Map<String, Boolean>> scopes = new ArrayDeque<>();

  public TypedefScope() {
    scopes.push(new HashMap<>());
    declareTypedef("__telretra_max_align_t");
  }

  public void push() {
    scopes.push(new HashMap<>());
  }

  public void pop() {
    if (scopes.size() == 1) {
      throw new IllegalStateException("The file scope cannot be popped");
    }
    scopes.pop();
  }

  public int depth() {
    return scopes.size();
  }

  public void declareTypedef(String name) {
    scopes.getFirst().put(name, Boolean.TRUE);
  }

  public void declareOrdinary(String name) {
    scopes.getFirst().put(name, Boolean.FALSE);
  }

  public boolean isTypedefName(String name) {
    // Scopes are searched innermost first, so an ordinary name declared inside hides an outer
    // typedef of the same spelling.
    for (var scope : scopes) {
      var value = scope.get(name);
      if (value != null) {
        return value;
      }
    }
    return false;
  }
}
