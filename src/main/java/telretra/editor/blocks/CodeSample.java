package telretra.editor.blocks;

import java.util.ArrayDeque;
import java.util.Deque;

import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.Projector;
import telretra.lang.libc.StandardHeaders;

/**
 * Projects sample code into blocks.
 */
public final class CodeSample
    {
    private CodeSample()
        {
        }

    /**
     * @return the whole file's projection, or the projection as a fragment after {@code prelude}
     * when only that one keeps no construct verbatim
     */
    public static BlockDocument project(String text, String prelude)
        {
        // The whole file is tried first. The fragment form is only a fallback when blocks were
        // kept verbatim.
        var file = Projector.project("sample.c", text, StandardHeaders::new);
        if (!hasRaw(file)) return file;

        // Retry the text as a fragment following the prelude.
        var fragment = Projector.projectFragment("sample.c", text, StandardHeaders::new, prelude);
        // If the fragment also keeps raw constructs, the file projection wins.
        return hasRaw(fragment) ? file : fragment;
        }

    /**
     * @return whether the document kept any construct verbatim rather than as a block
     */
    public static boolean hasRaw(BlockDocument document)
        {
        // Every nested block at every depth is visited, so one raw construct anywhere is enough.
        Deque<Block> pending = new ArrayDeque<>(document.items());
        while (!pending.isEmpty())
            {
            var block = pending.pop();
            if (block.kind() == BlockKind.RAW) return true;
            block.slots().forEach(slot -> pending.addAll(slot.blocks()));
            }
        return false;
        }
    }
