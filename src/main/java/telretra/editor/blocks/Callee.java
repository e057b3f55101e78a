package telretra.editor.blocks;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockEdit;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.FieldRole;
import telretra.lang.blocks.Palette;
import telretra.lang.blocks.Parameter;
import telretra.lang.blocks.SlotRole;
import telretra.lang.edit.LibraryIndex;

/**
 * A function as its call sites see it: its sentence form, and the name and default text of each
 * parameter.
 *
 * @param sentence   the library's sentence for the function, or empty
 * @param parameters the parameter names, in order
 * @param defaults   the default text of each parameter, in order
 */
public record Callee(String sentence, List<String> parameters, List<String> defaults)
    {
    public Callee
        {
        // The lists are copied and must be the same length, one default per parameter.
        parameters = List.copyOf(parameters);
        defaults = List.copyOf(defaults);
        if (parameters.size() != defaults.size())
            {
            throw new IllegalArgumentException("A default per parameter: " + parameters + defaults);
            }
        }

    /**
     * Resolves names from the palette's parameters and the library's sentences, caching the
     * answer for each name.
     */
    public static Function<String, Optional<Callee>> library(Palette palette, LibraryIndex library, String locale)
        {
        // Empty answers are cached too, so unknown names are not looked up again. The concurrent
        // map lets lookups come from more than one thread.
        Map<String, Optional<Callee>> known = new ConcurrentHashMap<>();
        return name -> known.computeIfAbsent(name, unknown -> palette.parameters(unknown).map(parameters ->
            new Callee(library.find(unknown).flatMap(function -> function.sentence(locale)).orElse(""),
                parameters.stream().map(Parameter::name).toList(),
                parameters.stream().map(Parameter::defaultText).toList())));
        }

    /**
     * The call a block makes, if it makes one and its callee is known.
     */
    static Optional<Callee> of(Block block, Function<String, Optional<Callee>> callees)
        {
        // Only call expressions and call statements have callees. Their name field is the lookup
        // key.
        if (block.kind() != BlockKind.CALL && block.kind() != BlockKind.CALL_STATEMENT)
            {
            return Optional.empty();
            }
        return block.field(FieldRole.NAME).flatMap(name -> callees.apply(name.text()));
        }

    /**
     * The default text of the argument at a path, if it is an argument of a known call within the
     * callee's parameters; {@link Optional#empty} otherwise.
     */
    static Optional<String> fixedDefault(BlockDocument document, BlockPath slot, Function<String, Optional<Callee>> callees)
        {
        // A top-level path has no parent and so no default. The slot must be the call's arguments.
        return slot.parent().flatMap(document::resolve)
            .filter(call -> call.slots().get(slot.slot()).role() == SlotRole.ARGUMENTS)
            .flatMap(call -> of(call, callees))
            .filter(callee -> slot.index() < callee.defaults().size())
            .map(callee -> callee.defaults().get(slot.index()));
        }

    /**
     * The edit that removes a run of blocks. A single argument with a default is replaced by the
     * default instead; nothing happens if it already is the default, or for a run of such arguments.
     */
    static Optional<BlockEdit> removal(BlockDocument document, BlockPath first, int count, Function<String, Optional<Callee>> callees)
        {
        var fixed = fixedDefault(document, first, callees);
        if (fixed.isEmpty())
            {
            return Optional.of(new BlockEdit.Delete(first, count));
            }
        // Only a single argument with a default reaches here.
        var block = document.resolve(first).orElseThrow();
        var written = document.text().substring(block.start(), block.end());
        // The written source must match the default text exactly to count as already reset. A run
        // starting at such an argument is declined as a whole.
        return count > 1 || written.equals(fixed.get())
            ? Optional.empty()
            : Optional.of(new BlockEdit.Replace(first, fixed.get()));
        }
    }
