package telretra.lang.blocks;

/** One edit to the block tree. */
public sealed interface BlockEdit
    permits BlockEdit.Insert,
    BlockEdit.Fill,
    BlockEdit.Replace,
    BlockEdit.Delete,
    BlockEdit.Move,
    BlockEdit.ReplaceField,
    BlockEdit.Wrap,
    BlockEdit.Unwrap,
    BlockEdit.Duplicate,
    BlockEdit.AddPart,
    BlockEdit.RemovePart {

  /** A new block at a place. */
  record Insert(Place place, String text) implements BlockEdit {

  }

  /** New text into the slot at coordinate {@code (owner, slot)}. */
  record Fill(BlockPath owner, int slot, String text) implements BlockEdit {

  }

  /** The block becomes {@code text}. */
  record Replace(BlockPath block, String text) implements BlockEdit {

  }

  /** The {@code count} blocks starting at {@code block} leave the tree. */
  record Delete(BlockPath block, int count) implements BlockEdit {

    /**
     * Every Delete removes at least the block at its path. Whether that many siblings exist is not
     * checked here.
     */
    public Delete {
      if (count < 1) {
        throw new IllegalArgumentException("A delete takes at least one block, not " + count);
      }
    }

    /** Deletes a single block. */
    public Delete(BlockPath block) {
      // Same as a count of one, so only the block at the path is removed.
      this(block, 1);
    }
  }

  /**
   * The block — just the one, or it and the siblings following it — moves to {@code target}.
   */
  record Move(BlockPath block, boolean withFollowing, Place target) implements BlockEdit {

  }

  /** A field of the block rewritten to {@code text}. */
  record ReplaceField(BlockPath block, int field, String text) implements BlockEdit {

  }

  /**
   * The {@code count} adjacent blocks starting at {@code first} gain {@code opening} before and
   * {@code closing} after them.
   */
  record Wrap(BlockPath first, int count, String opening, String closing)
      implements BlockEdit {

  }

  /** The wrapping around the block comes off. */
  record Unwrap(BlockPath block) implements BlockEdit {

  }

  /** A copy of the block. */
  record Duplicate(BlockPath block) implements BlockEdit {

  }

  /**
   * An optional part is added to the block.
   *
   * @param part which kind of part
   * @param text the part's text
   */
  record AddPart(BlockPath block, BlockEdit.Part part, String text) implements BlockEdit {

  }

  /**
   * An optional part comes off the block; {@code occurrence} tells which one where the part occurs
   * more than once.
   */
  record RemovePart(BlockPath block, BlockEdit.Part part, int occurrence) implements BlockEdit {

  }

  /** A kind of optional part a block may gain or lose. */
  enum Part {
    /** The else-branch. */
    ELSE,
    /** Another {@code else if} step on the chain. */
    ELSE_IF,
    KEYWORD,
    POINTER,
    ARRAY,
    FIXED_TYPE,
    DEFINITION
  }
}
