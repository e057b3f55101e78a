package telretra.lang.blocks;

import java.util.List;

/**
 * One parameter of a block.
 *
 * @param name the parameter's name
 * @param type its type
 * @param defaultText its default text
 * @param choices the texts it may be chosen from
 */
public record Parameter(String name, String type, String defaultText, List<String> choices) {

  public Parameter {
    // Only choices is copied, so it cannot change after construction. An empty list is allowed.
    choices = List.copyOf(choices);
  }
}
