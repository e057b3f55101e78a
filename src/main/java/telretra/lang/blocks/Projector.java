/*
 * Projects C source text onto a tree of blocks, fields and slots. It pairs a full
 * preprocess-and-parse of the text with a second, unpreprocessed lexing of the same text, so that
 * every block is placed by offsets as written. The constructor computes the file facts once: token
 * and newline offsets, comments, directive lines, the outermost macro invocations, counts of
 * tokens the parser never saw, and feature usages. Every later step queries these arrays by binary
 * search. The walk starts at vertical, and each builder recurses through slots back into vertical
 * or guarded, which turns a part it cannot show into a raw leaf over the same range. block rejects
 * a macro invocation that straddles a block's children and fields, and it attaches the language
 * features each block owns.
 */
package telretra.lang.blocks;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AbstractDeclarator;
import telretra.lang.ast.AlignmentSpecifier;
import telretra.lang.ast.AlignofExpression;
import telretra.lang.ast.ArrayAbstractDeclarator;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.ArrayDesignator;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.AssignmentOperator;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.AtomicTypeSpecifier;
import telretra.lang.ast.AttributeDeclaration;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.BitIntTypeSpecifier;
import telretra.lang.ast.BlockItem;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.BreakStatement;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.CastExpression;
import telretra.lang.ast.CharacterConstant;
import telretra.lang.ast.CommaExpression;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.ConditionalExpression;
import telretra.lang.ast.ContinueStatement;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.DeclarationSpecifiers;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.Designation;
import telretra.lang.ast.Designator;
import telretra.lang.ast.DoStatement;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.EnumTypeSpecifier;
import telretra.lang.ast.Enumerator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FloatingConstant;
import telretra.lang.ast.ForStatement;
import telretra.lang.ast.FunctionAbstractDeclarator;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.FunctionSpecifier;
import telretra.lang.ast.GenericAssociation;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.Initializer;
import telretra.lang.ast.InitializerListEntry;
import telretra.lang.ast.IntegerConstant;
import telretra.lang.ast.Label;
import telretra.lang.ast.LabeledStatement;
import telretra.lang.ast.MemberDeclaration;
import telretra.lang.ast.MemberDeclarator;
import telretra.lang.ast.MemberDesignator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.ParameterTypeList;
import telretra.lang.ast.ParenthesizedAbstractDeclarator;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PointerAbstractDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PredefinedConstant;
import telretra.lang.ast.PredefinedConstantKind;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.PrimitiveTypeKeyword;
import telretra.lang.ast.PrimitiveTypeSpecifier;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.SimpleMemberDeclaration;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SizeofTypeExpression;
import telretra.lang.ast.Statement;
import telretra.lang.ast.StaticAssertDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.StructOrUnion;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeQualifier;
import telretra.lang.ast.TypedefName;
import telretra.lang.ast.TypeofSpecifier;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.ast.UnlabeledStatement;
import telretra.lang.ast.WhileStatement;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.edit.Comments;
import telretra.lang.edit.IncludeResolverFactory;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.parse.Parser;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.DirectiveUse;
import telretra.lang.preprocess.IncludeDirective;
import telretra.lang.preprocess.MacroInvocation;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.FeatureGate;
import telretra.lang.profile.FeatureUsage;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/**
 * Projects a C source file, or a statement fragment, onto a {@linkplain BlockDocument block view}.
 * A part that cannot be represented as blocks stands as a raw block, and a part that is exactly
 * one macro use stands as a macro-use block.
 */
public final class Projector {
	/**
	 * The text being projected. For a fragment it is the wrapped text, and every offset held below
	 * refers to it.
	 */
	private final String text;
	/**
	 * Source id of the projected text. Nodes, tokens and usages from any other source, such as an
	 * included header, are skipped or treated as unprojectable.
	 */
	private final int main;
	private final TranslationUnit unit;
	/**
	 * Tokens of the text as written, from a lexing without preprocessing, with newline and
	 * end-of-file tokens left out.
	 */
	private final List<Token> tokens;
	/**
	 * Start offset of each token, parallel to tokens. token binary-searches it, so the offsets
	 * must ascend.
	 */
	private final int[] starts;
	/**
	 * Offset of each newline token, used by lineEnd to find where a directive's physical line
	 * stops.
	 */
	private final int[] newlines;
	/**
	 * Prefix counts of tokens the parser never saw. There is one more entry than there are tokens.
	 */
	private final int[] unseen;
	/**
	 * Comment extents, searched by start offset through firstComment, which needs the starts to
	 * ascend.
	 */
	private final Comments comments;
	/**
	 * Directive lines of the text, sorted by start so that firstLine and line can search them.
	 */
	private final List<Line> lines;
	/**
	 * Outermost macro invocations, stored flat as a start followed by an end, sorted and disjoint.
	 */
	private final int[] invocations;
	/**
	 * One flag per invocation pair, set when no parsed token of the text starts inside that
	 * invocation.
	 */
	private final boolean[] silent;
	/**
	 * Language feature usages in the text, sorted by start so that features can binary-search
	 * them.
	 */
	private final List<FeatureUsage> usages;
	private final boolean strict;
	/**
	 * Number of error diagnostics raised while preprocessing and parsing; the raw relexing
	 * discards its own diagnostics.
	 */
	private final int errors;
	/**
	 * How many builds are currently nested under guarded, checked against MAXIMUM_DEPTH.
	 */
	private int depth;

	/** The range of the parameter being built, if any. */
	private @Nullable Range parameter;

	/**
	 * The fields must be computed in order. tokens and starts come before lines, which calls token
	 * and matching. lines comes before outermost, which uses line to drop invocations inside
	 * directives. invocations comes before unseen and silent, and lines comes before usages, which
	 * widens directive usages to their lines.
	 */
	private Projector(String path, String text, IncludeResolverFactory resolver, boolean strict) {
		this.text = text;
		this.strict = strict;
		var sources = new SourceManager();
		SourceFile source = sources.add(path, text);
		main = source.id();
		// A one-element array lets the sink lambda count errors, because a captured local must be
		// effectively final.
		var errorCount = new int[] { 0 };
		DiagnosticSink sink = d -> {
			if (d.isError()) errorCount[0]++;
		};
		var preprocessor = new Preprocessor(sources, resolver.create(sources), PreprocessorOptions.defaults(), sink);
		List<Token> expanded = Parsers.tokenize(source, preprocessor, sink);
		unit = new Parser(expanded, sink).parseTranslationUnit();
		errors = errorCount[0];

		tokens = new ArrayList<>();
		var breaks = new ArrayList<Integer>();
		// The text is lexed again without preprocessing, so directive tokens, macro names and
		// excluded code all appear as tokens. Newline tokens only record line breaks.
		for (Token t : new PreprocessingLexer(source, DiagnosticSink.discarding()).all()) {
			if (t.kind() == TokenKind.NEWLINE) breaks.add(t.span().start());
			else if (!t.isEndOfFile()) tokens.add(t);
		}
		starts = new int[tokens.size()];
		for (int i = 0; i < tokens.size(); i++) starts[i] = tokens.get(i).span().start();
		newlines = breaks.stream().mapToInt(Integer::intValue).toArray();

		comments = Comments.scan(text);
		lines = lines(preprocessor.directives(), preprocessor.includes());
		invocations = outermost(preprocessor.invocations());
		unseen = unseen(expanded);
		silent = silent(expanded);
		// The predicate accepts a source id when it is non-negative and its path does not start
		// with "<telretra>/". FeatureGate receives it for both the AST usages and the directive
		// usages.
		IntPredicate players = id -> id >= 0 && !sources.get(id).path().startsWith("<telretra>/");
		usages = usages(preprocessor, players);
	}

	/**
	 * Projects a whole translation unit without strict mode, so any failure yields one raw block
	 * over the text instead of an exception.
	 */
	public static BlockDocument project(String path, String text, IncludeResolverFactory resolver) {
		return project(path, text, resolver, false);
	}

	/** Projects with projector bugs surfaced instead of demoted when [strict]. */
	static BlockDocument project(String path, String text, IncludeResolverFactory resolver, boolean strict) {
		return project(path, text, resolver, strict, errorCount -> {});
	}

	/** Projects a translation unit, reporting the parse error count to [errorCount]. */
	@SuppressFBWarnings(
			value = "THROWS_METHOD_THROWS_RUNTIMEEXCEPTION",
			justification = "strict projection rethrows a projector bug unchanged")
	static BlockDocument project(String path, String text, IncludeResolverFactory resolver, boolean strict,
			IntConsumer errorCount) {
		// The error count goes to the consumer before the walk starts, so it is reported even when
		// the walk later falls back to one raw block.
		try {
			var projector = new Projector(path, text, resolver, strict);
			errorCount.accept(projector.errors);
			// The top level spans the whole text, so directive lines, gaps and comments anywhere
			// in the file are placed among the external declarations.
			var blocks = projector.vertical(SlotShape.DECLARATIONS, 0, text.length(), projector.unit.declarations(),
					projector::external);
			return new BlockDocument(path, text, SlotShape.DECLARATIONS, blocks);
		} catch (RuntimeException ex) {
			// Outside strict mode, any runtime failure demotes the whole text to one raw block,
			// even one thrown outside every guarded build.
			if (strict) throw ex;
			return unprojected(path, text, SlotShape.DECLARATIONS);
		}
	}

	/** Projects a statement fragment, wrapped in a synthetic function placed after [prelude]. */
	public static BlockDocument projectFragment(String path, String text, IncludeResolverFactory resolver,
			String prelude) {
		return projectFragment(path, text, resolver, prelude, false);
	}

	@SuppressFBWarnings(
			value = "THROWS_METHOD_THROWS_RUNTIMEEXCEPTION",
			justification = "strict projection rethrows a projector bug unchanged")
	static BlockDocument projectFragment(String path, String text, IncludeResolverFactory resolver, String prelude,
			boolean strict) {
		// The prelude gets a trailing newline unless it is empty or already ends with one, so the
		// synthetic function header starts on its own line. The heading always ends with "{\n".
		var heading = prelude + (prelude.isEmpty() || prelude.endsWith("\n") ? "" : "\n")
				+ "void " + FRAGMENT_FUNCTION + "(void) {\n";
		String wrapped = heading + text + "\n}\n";
		try {
			var projector = new Projector(path, wrapped, resolver, strict);
			int bodyStart = heading.length();
			int bodyEnd = bodyStart + text.length();
			for (ExternalDeclaration declaration : projector.unit.declarations()) {
				// Only the synthetic function is projected. Its body opens with the '{' two
				// characters before the fragment and must end two characters after it, with the
				// '}' that follows the fragment's added newline. A fragment that closes the body
				// early or leaves it open moves these braces, so no definition matches.
				if (declaration instanceof FunctionDefinition function
						&& function.body().span().sourceId() == projector.main
						&& function.body().span().start() == bodyStart - 2
						&& function.body().span().end() == bodyEnd + 2) {
					// a block running past the fragment means the fragment did not close
					// where it ends, so it is not projected
					var blocks = projector.vertical(SlotShape.STATEMENTS, bodyStart, bodyEnd, function.body().items(), projector::blockItem);
					if (!blocks.isEmpty() && blocks.getLast().end() > bodyEnd) break;
					var shifted = new ArrayList<Block>();
					// Offsets so far refer to the wrapped text, so subtracting the heading length
					// rebases every block onto the fragment. For a heading of 40 characters, a
					// block at [42,50) becomes [2,10).
					for (Block block : blocks) shifted.add(shift(block, bodyStart));
					return new BlockDocument(path, text, SlotShape.STATEMENTS, shifted);
				}
			}
		} catch (RuntimeException ex) {
			if (strict) throw ex;
		}
		// Reached when no definition matched, when the last block ran past the fragment, or when a
		// non-strict failure was caught.
		return unprojected(path, text, SlotShape.STATEMENTS);
	}

	/** The non-blank range as one raw block, the demotion of a whole parse. */
	private static BlockDocument unprojected(String path, String text, SlotShape shape) {
		// Leading and trailing blanks are trimmed so that the raw block covers only written text.
		// An all-blank text gives a document with no blocks.
		int start = 0;
		int end = text.length();
		while (start < end && BlockDocument.isBlank(text, start)) start++;
		while (end > start && BlockDocument.isBlank(text, end - 1)) end--;
		var blocks = new ArrayList<Block>();
		if (start < end) {
			var field = new Field(FieldRole.TEXT, start, end, text.substring(start, end));
			blocks.add(new Block(BlockKind.RAW, start, end, List.of(field), List.of(), Set.of()));
		}
		return new BlockDocument(path, text, shape, blocks);
	}

	/** Rebases a fragment tree onto the coordinates of the fragment text. */
	private static Block shift(Block block, int offset) {
		// Every offset, down through all descendants, moves by the same amount. Kinds, roles,
		// shapes, field texts and features carry over unchanged.
		var fields = new ArrayList<Field>();
		for (Field f : block.fields()) fields.add(new Field(f.role(), f.start() - offset, f.end() - offset, f.text()));
		var slots = new ArrayList<Slot>();
		for (Slot slot : block.slots()) {
			var children = new ArrayList<Block>();
			for (Block child : slot.blocks()) children.add(shift(child, offset));
			slots.add(new Slot(slot.role(), slot.shape(), slot.start() - offset, slot.end() - offset, children));
		}
		return new Block(block.kind(), block.start() - offset, block.end() - offset, fields, slots, block.features());
	}

	/**
	 * Name of the synthetic function that projectFragment wraps a fragment in. The function is
	 * later found by its body offsets, not by this name.
	 */
	private static final String FRAGMENT_FUNCTION = "__telretra_fragment";

	// ---- file facts ---------------------------------------------------

	private List<Line> lines(List<DirectiveUse> directives, List<IncludeDirective> includes) {
		// Directives are kept only when they come from the main text and start at a '#' token or
		// at the _Pragma operator. Include directives are added separately, each from its own
		// span, and the merged list is sorted by start.
		var result = new ArrayList<Line>();
		for (DirectiveUse use : directives) {
			int start = use.span().start();
			int t = token(start);
			// A directive from another source, or one starting past the last token, gets no line.
			if (use.span().sourceId() != main || t >= tokens.size()) continue;
			boolean pragma = tokens.get(t).isIdentifier("_Pragma");
			if (!pragma && !tokens.get(t).is(Punctuator.HASH)) continue;
			// A '#' directive runs to the end of the last token on its physical line. A _Pragma
			// runs only to its closing parenthesis, since other code may follow on the same line.
			int end = lineEnd(start);
			if (pragma) {
				end = tokens.get(t).span().end();
				if (t + 1 < tokens.size() && tokens.get(t + 1).is(Punctuator.LEFT_PAREN)) {
					try {
						end = tokens.get(matching(t + 1)).span().end();
					} catch (Unprojectable unbalanced) {
						// an unbalanced operand leaves the line at the keyword
					}
				}
			}
			result.add(new Line(start, end, use.name(), null));
		}
		for (IncludeDirective include : includes) {
			if (include.span().sourceId() != main) continue;
			// The include span need not start at the '#'. The search therefore walks back from its
			// first token to the nearest '#' that begins a line, stopping at the first token of
			// the file. The token index is clamped so that a span starting after the last token
			// still finds one.
			int hash = Math.min(token(include.span().start()), tokens.size() - 1);
			while (hash > 0
					&& (!tokens.get(hash).is(Punctuator.HASH) || !tokens.get(hash).has(Token.START_OF_LINE)))
				hash--;
			int start = tokens.get(hash).span().start();
			result.add(new Line(start, lineEnd(start), "include", include.span()));
		}
		// Directive uses and includes were gathered in two passes, and sorting merges them into
		// one ascending sequence.
		result.sort(Comparator.comparingInt(Line::start));
		return result;
	}

	/**
	 * Finds the first newline at or after start; the line ends where the last token starting
	 * before that newline ends. For "#define X 1\n", with tokens at 0, 1, 8 and 10 and the newline
	 * at 11, token(11) is 4, so the end is that of token 3, which is 11. The max keeps at least
	 * the token at start.
	 */
	private int lineEnd(int start) {
		int line = lowerBound(i -> newlines[i], newlines.length, start);
		int limit = line < newlines.length ? newlines[line] : text.length();
		return tokens.get(Math.max(token(limit) - 1, token(start))).span().end();
	}

	/** The outermost macro invocations in the file, sorted and disjoint. */
	private int[] outermost(List<MacroInvocation> recorded) {
		// Keeps invocations written in the main text with a non-empty span that do not start
		// inside a directive line. Only these count as macro uses in the rest of the walk.
		var spans = new ArrayList<Span>();
		for (MacroInvocation invocation : recorded) {
			Span span = invocation.invocation();
			if (span.sourceId() == main && span.end() > span.start() && line(span.start()) == null) spans.add(span);
		}
		// Sorting by start, with the longest span first for equal starts, puts each enclosing
		// invocation before those nested in it.
		spans.sort(Comparator.comparingInt(Span::start).thenComparing(Span::end, (a, b) -> b - a));
		int[] marks = new int[2 * spans.size()];
		int n = 0;
		for (Span span : spans) {
			// A span starting before the end of the last kept span is nested in it or overlaps it,
			// and is dropped. For spans (5,20), (5,10), (8,12) and (20,25), the marks kept are 5,
			// 20, 20 and 25.
			if (n != 0 && span.start() < marks[n - 1]) continue;
			marks[n++] = span.start();
			marks[n++] = span.end();
		}
		return Arrays.copyOf(marks, n);
	}

	/**
	 * Prefix counts of the file's tokens that neither reached the parser nor sit
	 * inside a macro invocation.
	 */
	private int[] unseen(List<Token> expanded) {
		// A file token counts as seen when it starts inside the span of a parsed token from the
		// main text. token(span.start()) finds the first file token at or after that start.
		var seen = new boolean[tokens.size()];
		for (Token token : expanded) {
			Span span = token.span();
			if (span.sourceId() != main) continue;
			for (int i = token(span.start()); i < tokens.size() && tokens.get(i).span().start() < span.end(); i++)
				seen[i] = true;
		}
		// Tokens inside an outermost invocation are marked seen whatever reached the parser, so a
		// macro's name and arguments never count as unseen.
		for (int i = 0; i < invocations.length; i += 2)
			for (int t = token(invocations[i]); t < tokens.size()
					&& tokens.get(t).span().start() < invocations[i + 1]; t++)
				seen[t] = true;
		// counts[i] is the number of unseen tokens among the first i. The count for a token index
		// range [a, b) is counts[b] - counts[a].
		var counts = new int[tokens.size() + 1];
		for (int i = 0; i < tokens.size(); i++) counts[i + 1] = counts[i] + (seen[i] ? 0 : 1);
		return counts;
	}

	/** Per outermost invocation, whether no parsed token starts inside it. */
	private boolean[] silent(List<Token> expanded) {
		// Every invocation starts silent. The first parsed main-text token that starts inside it
		// clears the flag.
		var result = new boolean[invocations.length / 2];
		Arrays.fill(result, true);
		for (Token token : expanded) {
			Span span = token.span();
			// firstInvocation(start + 1) - 2 is the flat index of the last invocation starting at
			// or before the token, or -2 when there is none. With invocations [10,20) and [30,40),
			// a token at 15 clears index 0, while a token at 25 also picks index 0 but starts
			// after 20 and clears nothing.
			int i = firstInvocation(span.start() + 1) - 2;
			if (span.sourceId() == main && i >= 0 && span.start() < invocations[i + 1]) result[i / 2] = false;
		}
		return result;
	}

	/**
	 * AST usages from the main text are kept as reported. A directive usage that starts exactly at
	 * a directive line's start is widened to that whole line, so the directive block built over
	 * the line can hold it. The result is sorted by start for the binary search in features.
	 */
	private List<FeatureUsage> usages(Preprocessor preprocessor, IntPredicate players) {
		var expansions = preprocessor.invocations();
		var result = new ArrayList<FeatureUsage>();
		for (FeatureUsage usage : FeatureGate.playerUsages(unit, expansions, players))
			if (usage.span().sourceId() == main) result.add(usage);
		for (FeatureUsage usage : FeatureGate.playerUsages(preprocessor.directives(), expansions, players)) {
			Span span = usage.span();
			if (span.sourceId() != main) continue;
			var line = line(span.start());
			result.add(line != null && line.start() == span.start()
					? new FeatureUsage(usage.feature(), new Span(main, line.start(), line.end()))
					: usage);
		}
		result.sort(Comparator.comparingInt(u -> u.span().start()));
		return result;
	}

	// ---- the walk -----------------------------------------------------

	private <T extends AstNode> List<Block> vertical(SlotShape shape, int start, int end, List<T> declared, BiFunction<T, Range, Block> built) {
		// Each child from the main text becomes one block over its macro-widened range. Then every
		// directive line is added that starts in [start, end), ends by end and lies inside no
		// child block. Overlapping siblings are merged, gaps become raw or macro-use blocks, and
		// comments are placed last, over the final sequence.
		var blocks = new ArrayList<Block>();
		for (T child : declared) {
			if (child.span().sourceId() != main) continue;
			Range expanded = range(child);
			blocks.add(item(child, expanded, built));
		}
		// The snapshot holds only node blocks, so directive lines are tested against children
		// alone. inside searches by start, so the declared children must come in source order.
		var nodes = List.copyOf(blocks);
		int directive = firstLine(start);
		// A line that runs past end is not added here; its text inside the range is left to
		// withGaps.
		while (directive < lines.size() && lines.get(directive).start() < end) {
			var span = lines.get(directive);
			if (span.end() <= end && !inside(nodes, span.start(), span.end()))
				blocks.add(guarded(span.start(), span.end(), () -> directive(span)));
			directive++;
		}
		// Node blocks come in declared order and directive lines were appended after them, so
		// sorting interleaves the two by start before merging.
		blocks.sort(BY_START);
		// overlapping siblings collapse into one raw block
		var merged = new ArrayList<Block>();
		for (Block block : blocks) {
			// The test is against the last merged block, so a chain of overlaps grows one raw
			// block. Blocks [0,10), [5,15) and [20,30) become raw [0,15) and [20,30).
			if (!merged.isEmpty() && block.start() < merged.getLast().end()) {
				Block previous = merged.removeLast();
				merged.add(raw(previous.start(), Math.max(previous.end(), block.end())));
			} else {
				merged.add(block);
			}
		}
		// Gaps are filled before comments are placed. withGaps steps over comments, so a comment
		// ends up inside a raw gap block only when non-blank text lies on both sides of it.
		return withComments(shape, start, end, withGaps(shape, start, end, merged));
	}

	private <T extends AstNode> Block item(T node, Range expanded, BiFunction<T, Range, Block> built) {
		// a declaration or statement that is one macro use followed by its
		// semicolon stands as that macro use
		if (!(node instanceof ExpressionStatement)) {
			// token(end) - 1 is the last token starting before the range end. For "FOO(x);", where
			// the invocation is [0,6) and the semicolon [6,7), the macro use spans [0,7) but its
			// text field stops at 6. Expression statements skip this test; expressionStatement
			// gives a lone macro there a value slot.
			int last = token(expanded.end()) - 1;
			if (last > 0 && tokens.get(last).is(Punctuator.SEMICOLON)
					&& isInvocation(expanded.start(), tokens.get(last - 1).span().end()))
				return macroUse(expanded.start(), expanded.end(), tokens.get(last - 1).span().end());
		}
		// A child that is exactly one invocation becomes a macro use before the builder runs. An
		// Unprojectable failure demotes only this child to raw.
		var block = guarded(expanded.start(), expanded.end(), () -> built.apply(node, expanded));
		// A block that spans tokens the parser never saw outside its vertical slots cannot show
		// them, so the whole child is demoted. An example is an excluded conditional branch inside
		// one initializer.
		return foreign(block) ? raw(expanded.start(), expanded.end()) : block;
	}

	/**
	 * Whether the block spans file tokens the parser never saw, other than those
	 * inside its vertical slots or embedded resources.
	 */
	private boolean foreign(Block item) {
		// Starts from the unseen count over the whole block and subtracts the tokens accounted for
		// elsewhere. A vertical slot's tokens belong to its own vertical, and an embed block
		// stands for its whole directive line. Other children are searched depth first, and the
		// search stops as soon as nothing remains.
		int remaining = unseen(item.start(), item.end());
		var pending = new ArrayDeque<Block>();
		pending.push(item);
		while (remaining > 0 && !pending.isEmpty())
			for (Slot slot : pending.pop().slots()) {
				if (slot.shape().isVertical()) {
					remaining -= unseen(slot.start(), slot.end());
					continue;
				}
				for (Block child : slot.blocks()) {
					if (child.kind() == BlockKind.EMBED) remaining -= unseen(child.start(), child.end());
					else pending.push(child);
				}
			}
		return remaining > 0;
	}

	private List<Block> withGaps(SlotShape shape, int start, int end, List<Block> children) {
		var result = new ArrayList<Block>();
		// cursor is the end of the previous child, so each pass scans the gap [cursor, limit)
		// before child i. The final pass, with i equal to the child count, scans the gap up to
		// end.
		int cursor = start;
		int comment = firstComment(start);
		for (int i = 0; i <= children.size(); i++) {
			int limit = i < children.size() ? children.get(i).start() : end;
			// in an enumerator list, the first comma after an enumerator is its separator
			boolean allowance = shape == SlotShape.ENUMERATORS && i > 0
					&& children.get(i - 1).kind() == BlockKind.ENUMERATOR;
			// rawStart and rawEnd bound the non-blank text of the gap. uses collects silent macro
			// uses, which stand on their own only while macrosOnly stays true.
			int rawStart = -1;
			int rawEnd = -1;
			var uses = new ArrayList<Block>();
			boolean macrosOnly = true;
			int offset = cursor;
			while (offset < limit) {
				while (comment < comments.size() && comments.end(comment) <= offset) comment++;
				if (comment < comments.size() && comments.start(comment) <= offset) {
					offset = comments.end(comment);
					continue;
				}
				// Only a comma that comes before any other text counts as the enumerator's
				// separator. A second comma, or one after other text, makes the gap raw.
				if (allowance && rawStart < 0 && text.charAt(offset) == ',') {
					allowance = false;
					offset++;
					continue;
				}
				if (BlockDocument.isBlank(text, offset)) {
					offset++;
					continue;
				}
				rawStart = rawStart < 0 ? offset : rawStart;
				// a macro invocation within the gap that the parser saw nothing of
				// stands as its own macro use
				int active = firstInvocation(offset);
				// Only a silent invocation that starts exactly here and ends within the gap
				// becomes a macro use. Its span still extends rawEnd, so if the gap later turns
				// raw, the raw block covers it.
				if (active < invocations.length && invocations[active] == offset && invocations[active + 1] <= limit
						&& silent[active / 2]) {
					rawEnd = invocations[active + 1];
					uses.add(macroUse(offset, rawEnd, rawEnd));
					offset = rawEnd;
					continue;
				}
				macrosOnly = false;
				rawEnd = offset + 1;
				offset++;
			}
			// A gap holding only silent macros, blanks and comments yields one macro use per
			// invocation; anything else gives one raw block from the first to the last non-blank
			// offset. For "FOO BAR", with both macros silent, that is two macro uses; for "FOO BAR
			// x" it is one raw block over all three.
			if (rawStart >= 0) {
				if (macrosOnly) result.addAll(uses);
				else result.add(raw(rawStart, rawEnd));
			}
			if (i < children.size()) {
				result.add(children.get(i));
				cursor = children.get(i).end();
			}
		}
		return result;
	}

	/**
	 * Interleaves the comments of the range with the blocks: a comment trailing a
	 * block on its line becomes that block's note, one on the same line before a
	 * block joins that block, and any other stands as a comment block.
	 */
	private List<Block> withComments(SlotShape shape, int start, int end, List<Block> children) {
		// Comments are visited in order while they end within end. Children ending at or before a
		// comment's start are moved to the result first, which keeps the result in source order.
		var result = new ArrayList<Block>(children.size());
		int sibling = 0;
		int next = firstComment(start);
		while (next < comments.size() && comments.end(next) <= end) {
			int begin = comments.start(next);
			while (sibling < children.size() && children.get(sibling).end() <= begin) result.add(children.get(sibling++));
			// a comment inside a block belongs to that block
			if (sibling < children.size() && children.get(sibling).start() <= begin) {
				// Skips every comment that starts before the containing child ends. Those comments
				// are left to the child's own slots and fields.
				next = firstComment(children.get(sibling).end());
				continue;
			}
			int commentEnd = comments.end(next++);
			// Comments separated only by white space without a line break form one run, handled as
			// one note or one comment block.
			while (next < comments.size() && horizontal(commentEnd, comments.start(next)))
				commentEnd = comments.end(next++);
			var previous = result.isEmpty() ? null : result.getLast();
			// A run trailing a non-comment block on the same line becomes that block's note and
			// widens it to the run's end. For "x = 1; // one", the SET block gains a NOTE field
			// and ends where the comment ends.
			if (previous != null && previous.kind() != BlockKind.COMMENT && noteFollows(previous.end(), begin, shape)) {
				result.set(result.size() - 1, withNote(previous, begin, commentEnd));
			} else if (sibling < children.size() && horizontal(commentEnd, children.get(sibling).start())) {
				var block = children.get(sibling);
				children.set(sibling, new Block(block.kind(), begin, block.end(), block.fields(), block.slots(), block.features()));
			} else {
				// Any other run stands alone as a comment block with one text field.
				result.add(leaf(BlockKind.COMMENT, begin, commentEnd, List.of(field(FieldRole.TEXT, begin, commentEnd))));
			}
		}
		while (sibling < children.size()) result.add(children.get(sibling++));
		return result;
	}

	/**
	 * Adds a note to the block, descending into a trailing vertical slot whose
	 * last block ends with the block.
	 */
	private Block withNote(Block block, int start, int end) {
		// Descending keeps the note with the innermost statement of an unbraced body. For "if (x)
		// y = 1; // note", the if's last slot and that slot's last block both end where the if
		// ends, so the SET block takes the note and each level widens to the note's end. A braced
		// slot ends at its '}', before its owner ends, so its owner takes the note.
		var slots = block.slots();
		if (!slots.isEmpty()) {
			var last = slots.getLast();
			if (last.shape().isVertical() && !last.isEmpty() && last.end() == block.end()
					&& last.blocks().getLast().end() == block.end()) {
				var lines = new ArrayList<>(last.blocks());
				lines.set(lines.size() - 1, withNote(lines.getLast(), start, end));
				var changed = new ArrayList<>(slots);
				changed.set(changed.size() - 1, new Slot(last.role(), last.shape(), last.start(), end, lines));
				return new Block(block.kind(), block.start(), end, block.fields(), changed, block.features());
			}
		}
		var fields = new ArrayList<>(block.fields());
		fields.add(field(FieldRole.NOTE, start, end));
		return new Block(block.kind(), block.start(), end, fields, slots, block.features());
	}

	private Block directive(Line line) {
		// hash is the first token of the line: the '#' or the _Pragma keyword.
		int hash = token(line.start());
		var fields = new ArrayList<Field>();
		if (line.name().equals("pragma") && tokens.get(hash).isIdentifier("_Pragma")) {
			fields.add(tokenField(FieldRole.KEYWORD, hash));
			// close is the line's last token, the closing parenthesis; the literal runs from the
			// token after '(' to the token before close. For _Pragma("once"), close is hash + 3
			// and the literal is "once". Without parentheses the line ends at the keyword, so
			// close equals hash and no literal is added.
			int close = token(line.end()) - 1;
			if (close > hash + 2)
				fields.add(field(FieldRole.LITERAL, tokens.get(hash + 2).span().start(),
						tokens.get(close - 1).span().end()));
			return leaf(BlockKind.PRAGMA, line.start(), line.end(), fields);
		}
		// For a '#' line the directive name follows the '#'. more tells whether any token after
		// the name still lies on the line.
		int name = hash + 1;
		fields.add(tokenField(FieldRole.KEYWORD, name));
		int rest = name + 1;
		boolean more = rest < tokens.size() && tokens.get(rest).span().start() < line.end();
		var kind = directiveKind(line.name());
		switch (kind) {
			case DEFINE, UNDEF -> {
				if (more) {
					fields.add(tokenField(FieldRole.NAME, rest));
					int next = rest + 1;
					// A '(' touching the macro name with no space between opens a parameter list,
					// which gets its own text field. In "#define F (x)" the parenthesis belongs to
					// the replacement.
					if (kind == BlockKind.DEFINE && next < tokens.size() && tokens.get(next).is(Punctuator.LEFT_PAREN)
							&& tokens.get(next).span().start() == tokens.get(rest).span().end()) {
						// An unbalanced list makes matching throw Unprojectable, which the guarded
						// caller turns into a raw block.
						int close = matching(next);
						fields.add(field(FieldRole.TEXT, tokens.get(next).span().start(), tokens.get(close).span().end()));
						next = close + 1;
					}
					// Whatever follows the name and any parameter list on the line is the
					// replacement text.
					if (next < tokens.size() && tokens.get(next).span().start() < line.end())
						fields.add(field(FieldRole.TEXT, tokens.get(next).span().start(), line.end()));
				}
			}
			case INCLUDE -> {
				var header = line.header();
				// The recorded include span serves as the header when it lies after the keyword
				// and within the line. Otherwise the rest of the line is the header.
				if (header != null && header.start() >= tokens.get(name).span().end() && header.end() <= line.end())
					fields.add(field(FieldRole.HEADER, header.start(), header.end()));
				else if (more) fields.add(field(FieldRole.HEADER, tokens.get(rest).span().start(), line.end()));
			}
			case EMBED -> {
				if (more) {
					int last = rest;
					// A resource name in angle brackets may lex as separate tokens from '<' on, so
					// the header extends to the first '>' or to the line's last token. Any other
					// first token is the whole header, and what follows on the line becomes a text
					// field.
					if (tokens.get(rest).is(Punctuator.LESS)) {
						while (last + 1 < tokens.size()
								&& tokens.get(last + 1).span().start() < line.end()
								&& !tokens.get(last).is(Punctuator.GREATER))
							last++;
					}
					fields.add(field(FieldRole.HEADER, tokens.get(rest).span().start(), tokens.get(last).span().end()));
					if (last + 1 < tokens.size() && tokens.get(last + 1).span().start() < line.end())
						fields.add(field(FieldRole.TEXT, tokens.get(last + 1).span().start(), line.end()));
				}
			}
			default -> {
				if (more) fields.add(field(FieldRole.TEXT, tokens.get(rest).span().start(), line.end()));
			}
		}
		return leaf(kind, line.start(), line.end(), fields);
	}

	/**
	 * Maps directive names to block kinds. Every name not listed becomes a CONDITIONAL_LINE.
	 */
	private static BlockKind directiveKind(String name) {
		return switch (name) {
			case "include" -> BlockKind.INCLUDE;
			case "define" -> BlockKind.DEFINE;
			case "undef" -> BlockKind.UNDEF;
			case "pragma" -> BlockKind.PRAGMA;
			case "embed" -> BlockKind.EMBED;
			case "error" -> BlockKind.ERROR;
			case "warning" -> BlockKind.WARNING;
			case "line" -> BlockKind.LINE;
			default -> BlockKind.CONDITIONAL_LINE;
		};
	}

	private Block external(ExternalDeclaration node, Range range) {
		return switch (node) {
			case FunctionDefinition function -> function(function, range);
			case Declaration declaration -> declaration(declaration, range);
		};
	}

	// ---- declarations -------------------------------------------------

	private Block function(FunctionDefinition function, Range range) {
		// Attributes and specifier keywords come first, then the declarator's name, pointer and
		// suffix parts, then the body. block sorts all of them by start.
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		attributes(function.attributes(), fields);
		head(function.specifiers(), range.start(), fields, slots);
		declarator(function.declarator(), fields, slots);
		// The body claims a note, so a comment after the opening brace on the function's first
		// line becomes a note of the function.
		slots.add(body(SlotRole.BODY, function.body(), range.start(), true, fields));
		return block(BlockKind.FUNCTION, range, fields, slots);
	}

	private Block declaration(Declaration declaration, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		switch (declaration) {
			case StaticAssertDeclaration assertion -> {
				return staticAssert(assertion, range);
			}
			case AttributeDeclaration attributes -> {
				attributes(attributes.attributes(), fields);
				return block(BlockKind.ATTRIBUTE_DECLARATION, range, fields, slots);
			}
			case SimpleDeclaration simple -> {
				var specifiers = simple.specifiers().specifiers();
				var declarators = simple.declarators();
				// A declaration that is only one struct, union or enum specifier, such as "struct
				// S { int a; };", is projected as the tag itself over the whole declaration range.
				if (declarators.isEmpty() && simple.attributes().isEmpty()
						&& simple.specifiers().attributes().isEmpty() && specifiers.size() == 1
						&& (specifiers.getFirst() instanceof StructOrUnionSpecifier
								|| specifiers.getFirst() instanceof EnumSpecifier))
					return tag(specifiers.getFirst(), range);
				boolean typedef = specifiers.stream()
						.anyMatch(s -> s instanceof StorageClassSpecifier c && c.storageClass() == StorageClass.TYPEDEF);
				// typedef takes precedence. A lone declarator without an initializer that declares
				// a function, as in "int f(void);", makes a prototype. Anything else, such as "int
				// f(void), x;", is a variable declaration.
				var kind = typedef ? BlockKind.TYPEDEF
						: declarators.size() == 1 && declarators.getFirst().initializer() == null
						&& declaresFunction(declarators.getFirst().declarator()) ? BlockKind.PROTOTYPE
						: BlockKind.VARIABLE;
				attributes(simple.attributes(), fields);
				head(simple.specifiers(), range.start(), fields, slots);
				// A prototype's declarator is flattened into the declaration block itself. The
				// other kinds keep one declarator block per init-declarator in a list slot.
				if (kind == BlockKind.PROTOTYPE) {
					declarator(declarators.getFirst().declarator(), fields, slots);
				} else {
					var built = new ArrayList<Block>();
					for (InitDeclarator declarator : declarators) {
						Range expanded = range(declarator);
						// Only variable declarators get an initializer slot; typedef declarators
						// are built without one.
						built.add(guarded(expanded, () -> initDeclarator(declarator, expanded, kind == BlockKind.VARIABLE)));
					}
					// head adds exactly one slot, the type slot, so an empty declarator list sits
					// at the type's end.
					slots.add(list(SlotRole.DECLARATORS, SlotShape.DECLARATORS, built, slots.getLast().end()));
				}
				return block(kind, range, fields, slots);
			}
		}
	}

	private Block initDeclarator(InitDeclarator node, Range range, boolean variable) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		declarator(node.declarator(), fields, slots);
		// A declarator that declares a function, like f in "int x, f(void);", gets no initializer
		// slot. A variable without an initializer gets an empty slot at its declarator's end.
		if (variable && !declaresFunction(node.declarator())) {
			var initializer = node.initializer();
			if (initializer == null) {
				int end = range(node.declarator()).end();
				slots.add(new Slot(SlotRole.INITIALIZER, SlotShape.INITIALIZER, end, end, List.of()));
			} else {
				Range expanded = range(initializer);
				slots.add(new Slot(SlotRole.INITIALIZER, SlotShape.INITIALIZER, expanded.start(), expanded.end(), List.of(initializer(initializer))));
			}
		}
		return block(BlockKind.DECLARATOR, range, fields, slots);
	}

	private Block staticAssert(StaticAssertDeclaration assertion, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		// The keyword is the first token of the range. The message slot sits right after the
		// condition and is empty when there is no message.
		fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
		var condition = socket(SlotRole.CONDITION, SlotShape.CONDITION, assertion.condition());
		slots.add(condition);
		slots.add(optional(SlotRole.MESSAGE, assertion.message(), condition.end()));
		return block(BlockKind.STATIC_ASSERT, range, fields, slots);
	}

	/** Flattens the declaration specifiers: keywords, attributes, one type slot. */
	private void head(DeclarationSpecifiers specifiers, int keywordEnd, List<Field> fields, List<Slot> slots) {
		// Leading storage-class and function specifiers, as in "static inline", become keyword
		// fields. The type slot covers the remaining specifiers through the last specifier or the
		// last attribute, whichever ends later. A storage class written after a type specifier
		// stays inside the type slot, where typeBlock makes it a keyword.
		var all = specifiers.specifiers();
		int t = 0;
		while (t < all.size()
				&& (all.get(t) instanceof StorageClassSpecifier || all.get(t) instanceof FunctionSpecifier)) {
			fields.add(field(FieldRole.KEYWORD, range(all.get(t))));
			t++;
		}
		if (t == all.size()) {
			// no type specifiers: an empty type slot after the keywords and attributes
			attributes(specifiers.attributes(), fields);
			// With no type specifier, the empty type slot goes after the last field added so far,
			// including fields the caller added before head, or at keywordEnd when there are none.
			int at = fields.isEmpty() ? keywordEnd : fields.getLast().end();
			slots.add(new Slot(SlotRole.TYPE, SlotShape.TYPE, at, at, List.of()));
			return;
		}
		var attributes = specifiers.attributes();
		int typeStart = range(all.get(t)).start();
		int typeEnd = range(all.getLast()).end();
		if (!attributes.isEmpty()) typeEnd = Math.max(typeEnd, range(attributes.getLast()).end());
		slots.add(type(all.subList(t, all.size()), attributes, null, typeStart, typeEnd));
	}

	private Slot type(TypeName name) {
		Range range = range(name);
		return type(name.specifiers().specifiers(), name.specifiers().attributes(), name.abstractDeclarator(),
				range.start(), range.end());
	}

	private Slot type(List<? extends DeclarationSpecifier> specifiers, List<AttributeSpecifier> attributes,
			@Nullable AbstractDeclarator declarator, int start,
			int end) {
		// Chooses how the type slot's only child is built. A lone struct, union, enum, typeof or
		// _BitInt specifier stands as its own block, and any _Atomic(T) makes the whole type raw.
		// The lone-macro case bypasses guarded, which would return a macro-use leaf for that exact
		// range. Everything else is a guarded TYPE block.
		Block child;
		boolean terminal = declarator == null && attributes.isEmpty() && specifiers.size() == 1;
		if (terminal && whole(specifiers.getFirst())) {
			child = specifier(specifiers.getFirst());
		} else if (specifiers.stream().anyMatch(AtomicTypeSpecifier.class::isInstance)) {
			// an _Atomic(T) type stays raw
			child = raw(start, end);
		} else if (terminal && isInvocation(start, end) && !(specifiers.getFirst() instanceof AlignmentSpecifier)) {
			// a lone specifier that is exactly one macro use builds unguarded
			child = typeBlock(specifiers, attributes, null, start, end);
		} else {
			child = guarded(start, end, () -> typeBlock(specifiers, attributes, declarator, start, end));
		}
		return new Slot(SlotRole.TYPE, SlotShape.TYPE, start, end, List.of(child));
	}

	/**
	 * The specifiers whose own block can stand as a whole type without a TYPE wrapper.
	 */
	private static boolean whole(DeclarationSpecifier specifier) {
		return specifier instanceof StructOrUnionSpecifier || specifier instanceof EnumSpecifier
				|| specifier instanceof TypeofSpecifier || specifier instanceof BitIntTypeSpecifier;
	}

	private Block typeBlock(List<? extends DeclarationSpecifier> specifiers, List<AttributeSpecifier> attributes,
			@Nullable AbstractDeclarator declarator, int start,
			int end) {
		// Keywords and typedef names become fields, and each structured specifier gets its own
		// slot. A given abstract declarator adds its pointer, group and suffix parts to the same
		// field and slot lists.
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		for (DeclarationSpecifier specifier : specifiers) {
			Range range = range(specifier);
			switch (specifier) {
				case PrimitiveTypeSpecifier ignored -> fields.add(field(FieldRole.KEYWORD, range));
				case TypeQualifier ignored -> fields.add(field(FieldRole.KEYWORD, range));
				case StorageClassSpecifier ignored -> fields.add(field(FieldRole.KEYWORD, range));
				case FunctionSpecifier ignored -> fields.add(field(FieldRole.KEYWORD, range));
				case TypedefName ignored -> fields.add(field(FieldRole.NAME, range));
				case StructOrUnionSpecifier tag -> slots.add(specifierSlot(tag, range));
				case EnumSpecifier tag -> slots.add(specifierSlot(tag, range));
				case TypeofSpecifier typeof -> slots.add(specifierSlot(typeof, range));
				case BitIntTypeSpecifier bitInt -> slots.add(specifierSlot(bitInt, range));
				case AlignmentSpecifier alignment -> slots.add(specifierSlot(alignment, range));
				case AtomicTypeSpecifier ignored -> throw new Unprojectable("_Atomic(T) stays raw C");
			}
		}
		attributes(attributes, fields);
		if (declarator != null) abstractDeclarator(declarator, fields, slots);
		return block(BlockKind.TYPE, new Range(start, end), fields, slots);
	}

	private Slot specifierSlot(DeclarationSpecifier specifier, Range range) {
		// A structured specifier inside a type gets a slot of its own, with the TYPE shape,
		// holding its guarded block.
		return new Slot(SlotRole.SPECIFIER, SlotShape.TYPE, range.start(), range.end(), List.of(specifier(specifier)));
	}

	private Block specifier(DeclarationSpecifier specifier) {
		var range = range(specifier);
		// The build is guarded, so a specifier that is exactly one macro use becomes a macro-use
		// leaf, and a failing one becomes raw without taking down the whole type.
		return guarded(range, () -> specifierBlock(specifier, range));
	}

	private Block specifierBlock(DeclarationSpecifier specifier, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		return switch (specifier) {
			case StructOrUnionSpecifier tag -> tag(tag, range);
			case EnumSpecifier tag -> tag(tag, range);
			case TypeofSpecifier typeof -> {
				// typeof and alignas take either an expression operand or a type name; the keyword
				// is the first token of the specifier's range.
				fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
				Expression operand = typeof.expression();
				TypeName type = typeof.typeName();
				if (operand != null) slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, operand));
				else if (type != null) slots.add(type(type));
				yield block(BlockKind.TYPEOF, range, fields, slots);
			}
			case AlignmentSpecifier alignment -> {
				fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
				Expression operand = alignment.expression();
				TypeName type = alignment.typeName();
				if (operand != null) slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, operand));
				else if (type != null) slots.add(type(type));
				yield block(BlockKind.ALIGNAS, range, fields, slots);
			}
			case BitIntTypeSpecifier bitInt -> {
				fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
				slots.add(socket(SlotRole.SIZE, SlotShape.VALUE, bitInt.width()));
				yield block(BlockKind.BIT_INT, range, fields, slots);
			}
			case PrimitiveTypeSpecifier ignored -> throw new IllegalArgumentException("a keyword");
			case TypeQualifier ignored -> throw new IllegalArgumentException("a keyword");
			case StorageClassSpecifier ignored -> throw new IllegalArgumentException("a keyword");
			case FunctionSpecifier ignored -> throw new IllegalArgumentException("a keyword");
			case TypedefName ignored -> throw new IllegalArgumentException("a name");
			case AtomicTypeSpecifier ignored -> throw new IllegalArgumentException("raw C");
		};
	}

	private Block tag(DeclarationSpecifier specifier, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		Range keyword = range(specifier);
		// The keyword comes from the specifier's own range, which can be narrower than the block
		// range. A standalone tag declaration passes the whole declaration, semicolon included.
		fields.add(tokenField(FieldRole.KEYWORD, token(keyword.start())));
		if (specifier instanceof StructOrUnionSpecifier struct) {
			attributes(struct.attributes(), fields);
			Identifier tag = struct.tag();
			if (tag != null) fields.add(field(FieldRole.NAME, range(tag)));
			// The members slot is searched within the specifier's range, so its '}' must be the
			// specifier's last token. The block range supplies the start line that lets a comment
			// after '{' become a note.
			if (struct.definition())
				slots.add(braced(SlotRole.MEMBERS, SlotShape.MEMBERS, keyword, range.start(), struct.members(), this::member, fields));
			return block(struct.kind() == StructOrUnion.UNION ? BlockKind.UNION : BlockKind.STRUCT, range, fields, slots);
		}
		var enumeration = (EnumSpecifier) specifier;
		attributes(enumeration.attributes(), fields);
		Identifier tag = enumeration.tag();
		if (tag != null) fields.add(field(FieldRole.NAME, range(tag)));
		EnumTypeSpecifier fixed = enumeration.underlyingType();
		if (fixed != null) {
			var underlying = fixed.specifiers();
			// A fixed underlying type, as in "enum E : int", gets a type slot. braced starts its
			// search for '{' after the tag name and walks past the ':' and the type.
			Range span = range(underlying);
			slots.add(type(underlying.specifiers(), underlying.attributes(), null, span.start(), span.end()));
		}
		if (enumeration.definition())
			slots.add(braced(SlotRole.ENUMERATORS, SlotShape.ENUMERATORS, keyword, range.start(), enumeration.enumerators(), this::enumerator, fields));
		return block(BlockKind.ENUM, range, fields, slots);
	}

	private Block member(MemberDeclaration node, Range range) {
		return switch (node) {
			case StaticAssertDeclaration assertion -> staticAssert(assertion, range);
			case SimpleMemberDeclaration member -> {
				var specifiers = member.specifiers();
				// A member that is only a struct or union specifier with no declarators, such as a
				// nested "struct { int a; };", is projected as the tag itself.
				if (member.declarators().isEmpty() && member.attributes().isEmpty()
						&& specifiers.attributes().isEmpty() && specifiers.specifiers().size() == 1
						&& specifiers.specifiers().getFirst() instanceof StructOrUnionSpecifier)
					yield tag(specifiers.specifiers().getFirst(), range);
				var fields = new ArrayList<Field>();
				var slots = new ArrayList<Slot>();
				attributes(member.attributes(), fields);
				Range span = range(specifiers);
				slots.add(type(specifiers.specifiers(), specifiers.attributes(), null, span.start(), span.end()));
				var declarators = new ArrayList<Block>();
				for (MemberDeclarator declarator : member.declarators()) {
					Range expanded = range(declarator);
					declarators.add(guarded(expanded, () -> memberDeclarator(declarator, expanded)));
				}
				// An empty declarator list sits at the end of the specifiers.
				slots.add(list(SlotRole.DECLARATORS, SlotShape.DECLARATORS, declarators, span.end()));
				yield block(BlockKind.MEMBER, range, fields, slots);
			}
		};
	}

	private Block memberDeclarator(MemberDeclarator node, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		Declarator declarator = node.declarator();
		// An unnamed bit-field such as "int : 3;" has no declarator and only a width slot.
		if (declarator != null) declarator(declarator, fields, slots);
		Expression width = node.bitFieldWidth();
		if (width != null) slots.add(socket(SlotRole.WIDTH, SlotShape.VALUE, width));
		return block(BlockKind.DECLARATOR, range, fields, slots);
	}

	private Block enumerator(Enumerator node, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		fields.add(field(FieldRole.NAME, range(node.name())));
		attributes(node.attributes(), fields);
		// The value slot sits after the name or its last attribute, and is empty when there is no
		// "= value".
		slots.add(optional(SlotRole.VALUE, node.value(), fields.getLast().end()));
		return block(BlockKind.ENUMERATOR, range, fields, slots);
	}

	private Block parameter(ParameterDeclaration node, Range range) {
		// Records this parameter's range while it is built, so owns can tell a raw or macro-use
		// leaf standing for the whole parameter from other leaves. finally restores the previous
		// value, which keeps it right for parameters nested in function-pointer parameters and
		// after a failure.
		var outer = parameter;
		parameter = range;
		try {
			var fields = new ArrayList<Field>();
			var slots = new ArrayList<Slot>();
			attributes(node.attributes(), fields);
			head(node.specifiers(), range.start(), fields, slots);
			Declarator declarator = node.declarator();
			AbstractDeclarator abstractDeclarator = node.abstractDeclarator();
			if (declarator != null) declarator(declarator, fields, slots);
			else if (abstractDeclarator != null) abstractDeclarator(abstractDeclarator, fields, slots);
			return block(BlockKind.PARAMETER, range, fields, slots);
		} finally {
			parameter = outer;
		}
	}

	// ---- declarators --------------------------------------------------

	private void declarator(Declarator root, List<Field> fields, List<Slot> slots) {
		// suffixes and closing parentheses run innermost first, after the name
		var close = new ArrayDeque<Runnable>();
		// Walks from the outermost derivation toward the name. Pointers and opening group
		// parentheses emit fields at once, while array and function suffixes and closing
		// parentheses are pushed onto close. Popping then runs the innermost first. For "(*fp)[3]"
		// the walk adds '(', '*' and fp, then pops ')' and then the [3] suffix.
		Declarator declarator = root;
		while (declarator != null) {
			// The pushed lambdas capture these per-step copies, since declarator itself keeps
			// changing.
			Declarator expanded = declarator;
			Range range = range(expanded);
			switch (expanded) {
				case PointerDeclarator pointer -> {
					pointer(range, pointer.attributes(), pointer.qualifiers(), fields);
					declarator = pointer.inner();
				}
				case ParenthesizedDeclarator inner -> {
					fields.add(tokenField(FieldRole.GROUP, token(range.start())));
					close.push(() -> fields.add(tokenField(FieldRole.GROUP, token(range.end()) - 1)));
					declarator = inner.inner();
				}
				case ArrayDeclarator array -> {
					// The suffix opens at the token right after the inner declarator's extent;
					// array and function check it with expect when they run.
					int start = token(range(array.element()).end());
					close.push(() -> array(start, array.size(), array.unspecifiedVariableLength(), array.attributes(), fields, slots));
					declarator = array.element();
				}
				case FunctionDeclarator function -> {
					int start = token(range(function.inner()).end());
					close.push(() -> function(start, function.parameters(), function.attributes(), fields, slots));
					declarator = function.inner();
				}
				case IdentifierDeclarator identifier -> {
					fields.add(field(FieldRole.NAME, range(identifier.name())));
					attributes(identifier.attributes(), fields);
					declarator = null;
				}
			}
		}
		while (!close.isEmpty()) close.pop().run();
	}

	private void abstractDeclarator(AbstractDeclarator root, List<Field> fields, List<Slot> slots) {
		var close = new ArrayDeque<Runnable>();
		AbstractDeclarator declarator = root;
		while (declarator != null) {
			AbstractDeclarator expanded = declarator;
			Range range = range(expanded);
			switch (expanded) {
				case PointerAbstractDeclarator pointer -> {
					pointer(range, pointer.attributes(), pointer.qualifiers(), fields);
					declarator = pointer.inner();
				}
				case ParenthesizedAbstractDeclarator inner -> {
					fields.add(tokenField(FieldRole.GROUP, token(range.start())));
					close.push(() -> fields.add(tokenField(FieldRole.GROUP, token(range.end()) - 1)));
					declarator = inner.inner();
				}
				case ArrayAbstractDeclarator array -> {
					AbstractDeclarator element = array.element();
					// Without an inner declarator, as in the "[4]" of "int[4]", the suffix opens
					// at the declarator's own first token.
					int start = element == null ? token(range.start()) : token(range(element).end());
					close.push(() -> array(start, array.size(), array.unspecifiedVariableLength(), array.attributes(), fields, slots));
					declarator = element;
				}
				case FunctionAbstractDeclarator function -> {
					AbstractDeclarator element = function.inner();
					int start = element == null ? token(range.start()) : token(range(element).end());
					close.push(() -> function(start, function.parameters(), function.attributes(), fields, slots));
					declarator = element;
				}
			}
		}
		while (!close.isEmpty()) close.pop().run();
	}

	private void pointer(Range range, List<AttributeSpecifier> attributes, List<TypeQualifier> qualifiers, List<Field> fields) {
		// The '*' is the first token of the pointer's range; its attributes and qualifiers follow
		// as fields.
		fields.add(tokenField(FieldRole.POINTER, token(range.start())));
		attributes(attributes, fields);
		for (TypeQualifier qualifier : qualifiers) fields.add(field(FieldRole.KEYWORD, range(qualifier)));
	}

	private void array(int openHint, @Nullable Expression size, boolean unspecified, List<AttributeSpecifier> attributes,
			List<Field> fields, List<Slot> slots) {
		// Tokens between '[' and the size, or ']' when there is no size, become keyword fields,
		// like static and const in "[static const 10]". A '*' of an unspecified variable length is
		// an operator instead. A missing size gives an empty size slot at ']', but "[*]" gets
		// none.
		int open = expect(openHint, Punctuator.LEFT_BRACKET);
		int close = matching(open);
		int end = size == null ? close : token(range(size).start());
		for (int t = open + 1; t < end; t++) {
			boolean star = unspecified && tokens.get(t).is(Punctuator.STAR);
			fields.add(tokenField(star ? FieldRole.OPERATOR : FieldRole.KEYWORD, t));
		}
		if (size != null) slots.add(socket(SlotRole.SIZE, SlotShape.VALUE, size));
		else if (!unspecified) {
			int position = tokens.get(close).span().start();
			slots.add(new Slot(SlotRole.SIZE, SlotShape.VALUE, position, position, List.of()));
		}
		attributes(attributes, fields);
	}

	private void function(int openHint, @Nullable ParameterTypeList parameters, List<AttributeSpecifier> attributes,
			List<Field> fields, List<Slot> slots) {
		// The parameters slot covers the text between the parentheses. For "(void)" nothing is
		// built and the slot stays empty. Otherwise each parameter is guarded, and separated
		// checks that only commas, blanks and comments lie between them.
		int open = expect(openHint, Punctuator.LEFT_PAREN);
		int close = matching(open);
		int spanStart = tokens.get(open).span().end();
		int spanEnd = tokens.get(close).span().start();
		var children = new ArrayList<Block>();
		// A null parameter list builds no children, so separated then requires only blanks and
		// comments between the parentheses.
		if (parameters == null || !isVoid(parameters)) {
			boolean variadic = parameters != null && parameters.variadic();
			for (ParameterDeclaration parameter : parameters == null ? List.<ParameterDeclaration>of() : parameters.parameters()) {
				Range expanded = range(parameter);
				children.add(guarded(expanded, () -> parameter(parameter, expanded)));
			}
			if (variadic) {
				// For a variadic list the ellipsis must be the token just before ')'. The comma
				// before it counts as a trailing comma, and the slot ends at the last parameter,
				// or right after '(' when there is none.
				int ellipsis = expect(close - 1, Punctuator.ELLIPSIS);
				fields.add(tokenField(FieldRole.ELLIPSIS, ellipsis));
				int ellipsisStart = tokens.get(ellipsis).span().start();
				separated(spanStart, ellipsisStart, written(children), true);
				spanEnd = children.isEmpty() ? spanStart : children.getLast().end();
			} else {
				separated(spanStart, spanEnd, written(children), false);
			}
		}
		slots.add(new Slot(SlotRole.PARAMETERS, SlotShape.PARAMETERS, spanStart, spanEnd, children));
		attributes(attributes, fields);
	}

	private static boolean isVoid(ParameterTypeList parameters) {
		// True only for a single unnamed, unattributed parameter whose sole specifier is void.
		// "(void x)", "(const void)" and "(void, ...)" are all false.
		if (parameters.variadic() || parameters.parameters().size() != 1) return false;
		var only = parameters.parameters().getFirst();
		var specifiers = only.specifiers().specifiers();
		return only.declarator() == null && only.abstractDeclarator() == null && only.attributes().isEmpty()
				&& only.specifiers().attributes().isEmpty() && specifiers.size() == 1
				&& specifiers.getFirst() instanceof PrimitiveTypeSpecifier primitive
				&& primitive.keyword() == PrimitiveTypeKeyword.VOID;
	}

	private static boolean declaresFunction(Declarator root) {
		// Follows the declarator down to its name, skipping parentheses and remembering the last
		// pointer, array or function derivation passed. The result is true when that derivation,
		// the one nearest the name, is a function. A pointer around a function around the name
		// gives true; a function around a pointer around the name, or a bare name, gives false.
		Declarator declarator = root;
		Declarator innermost = null;
		while (true) {
			switch (declarator) {
				case PointerDeclarator pointer -> {
					innermost = pointer;
					declarator = pointer.inner();
				}
				case ParenthesizedDeclarator inner -> declarator = inner.inner();
				case ArrayDeclarator array -> {
					innermost = array;
					declarator = array.element();
				}
				case FunctionDeclarator function -> {
					innermost = function;
					declarator = function.inner();
				}
				case IdentifierDeclarator ignored -> {
					return innermost instanceof FunctionDeclarator;
				}
			}
		}
	}

	// ---- statements ---------------------------------------------------

	private Block blockItem(BlockItem node, Range range) {
		return switch (node) {
			case Declaration declaration -> declaration(declaration, range);
			case Label label -> label(label, range);
			case UnlabeledStatement statement -> statement(statement, range);
		};
	}

	private Block label(Label node, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		// Attributes are added before the label kind is known, so every kind of label keeps them.
		attributes(node.attributes(), fields);
		return switch (node) {
			case CaseLabel label -> {
				slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, label.value()));
				yield block(BlockKind.CASE, range, fields, slots);
			}
			case DefaultLabel ignored -> block(BlockKind.DEFAULT, range, fields, slots);
			case IdentifierLabel label -> {
				fields.add(field(FieldRole.NAME, range(label.name())));
				yield block(BlockKind.LABEL, range, fields, slots);
			}
		};
	}

	private Block statement(UnlabeledStatement node, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		return switch (node) {
			case ExpressionStatement statement -> expressionStatement(statement, range);
			case BreakStatement jump -> {
				attributes(jump.attributes(), fields);
				yield block(BlockKind.BREAK, range, fields, slots);
			}
			case ContinueStatement jump -> {
				attributes(jump.attributes(), fields);
				yield block(BlockKind.CONTINUE, range, fields, slots);
			}
			case GotoStatement jump -> {
				attributes(jump.attributes(), fields);
				fields.add(field(FieldRole.NAME, range(jump.label())));
				yield block(BlockKind.GOTO, range, fields, slots);
			}
			case ReturnStatement jump -> {
				attributes(jump.attributes(), fields);
				// The empty value slot of "return;" sits right after the return keyword, past any
				// leading attributes.
				int keyword = keyword(jump.attributes(), range);
				slots.add(optional(SlotRole.VALUE, jump.value(), tokens.get(keyword).span().end()));
				yield block(BlockKind.RETURN, range, fields, slots);
			}
			case CompoundStatement compound -> {
				attributes(compound.attributes(), fields);
				// A nested compound statement can take a note on its opening brace's line,
				// counting from its own first token.
				slots.add(braced(SlotRole.BODY, SlotShape.STATEMENTS, range, range.start(), compound.items(), this::blockItem, fields));
				yield block(BlockKind.COMPOUND, range, fields, slots);
			}
			case DoStatement loop -> {
				attributes(loop.attributes(), fields);
				slots.add(body(SlotRole.BODY, loop.body(), range.start(), true, fields));
				slots.add(socket(SlotRole.CONDITION, SlotShape.CONDITION, loop.condition()));
				yield block(BlockKind.DO_WHILE, range, fields, slots);
			}
			case WhileStatement loop -> {
				attributes(loop.attributes(), fields);
				slots.add(socket(SlotRole.CONDITION, SlotShape.CONDITION, loop.condition()));
				slots.add(body(SlotRole.BODY, loop.body(), range.start(), true, fields));
				yield block(BlockKind.WHILE, range, fields, slots);
			}
			case ForStatement loop -> forStatement(loop, range);
			case IfStatement statement -> ifStatement(statement, range);
			case SwitchStatement statement -> {
				attributes(statement.attributes(), fields);
				slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, statement.controllingExpression()));
				slots.add(body(SlotRole.BODY, statement.body(), range.start(), true, fields));
				yield block(BlockKind.SWITCH, range, fields, slots);
			}
		};
	}

	private Block expressionStatement(ExpressionStatement node, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		Expression expression = node.expression();
		if (expression == null) {
			attributes(node.attributes(), fields);
			return block(BlockKind.EMPTY, range, fields, slots);
		}
		// Assignments, increments and calls written in the text are flattened: the expression's
		// own fields and slots go onto the statement block. "x = 1;" becomes a SET block with
		// target and value slots, and a compound operator such as "+=" gives CHANGE.
		if (node.attributes().isEmpty() && expression.span().sourceId() == main) {
			Range expanded = range(expression);
			BlockKind kind = null;
			if (expression instanceof AssignmentExpression assignment)
				kind = assignment.operator() == AssignmentOperator.ASSIGN ? BlockKind.SET : BlockKind.CHANGE;
			else if (expression instanceof PrefixIncrementExpression || expression instanceof PostfixIncrementExpression)
				kind = BlockKind.INCREMENT_STATEMENT;
			else if (expression instanceof CallExpression) kind = BlockKind.CALL_STATEMENT;
			// An expression that is exactly one macro use is not flattened. It falls through to a
			// statement whose value slot holds a macro-use leaf.
			if (kind != null && !isInvocation(expanded.start(), expanded.end())) {
				parts(expression, expanded, fields, slots);
				return block(kind, range, fields, slots);
			}
		}
		// Any other expression, or one with attributes, becomes a generic statement whose value
		// slot holds the expression with its outer parentheses stripped.
		attributes(node.attributes(), fields);
		slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, expression));
		return block(BlockKind.EXPRESSION_STATEMENT, range, fields, slots);
	}

	private Block forStatement(ForStatement loop, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		attributes(loop.attributes(), fields);
		// The '(' must be the token right after the for keyword, past any attributes.
		int open = expect(keyword(loop.attributes(), range) + 1, Punctuator.LEFT_PAREN);
		int close = matching(open);
		int first = -1;
		int second = -1;
		int depth = 0;
		// Finds the two clause semicolons at nesting depth zero, skipping any inside parentheses,
		// brackets or braces. For "for (i = 0; i < n; i++)" they are the ones after 0 and after n.
		// This local depth has nothing to do with the guarded nesting counter.
		for (int t = open + 1; t < close && (first < 0 || second < 0); t++) {
			Token token = tokens.get(t);
			if (token.is(Punctuator.LEFT_PAREN) || token.is(Punctuator.LEFT_BRACKET)
					|| token.is(Punctuator.LEFT_BRACE)) depth++;
			else if (token.is(Punctuator.RIGHT_PAREN) || token.is(Punctuator.RIGHT_BRACKET)
					|| token.is(Punctuator.RIGHT_BRACE)) depth--;
			else if (depth == 0 && token.is(Punctuator.SEMICOLON)) {
				if (first < 0) first = t;
				else if (second < 0) second = t;
			}
		}
		// The guarded caller turns this into one raw block for the whole for statement.
		if (first < 0 || second < 0) throw new Unprojectable("for clauses not found");
		Declaration initDeclaration = loop.initDeclaration();
		if (initDeclaration != null) {
			// A declaration clause ends with its own semicolon, which is the first one found
			// above, and is built as a guarded declaration inside the init slot.
			Range expanded = range(initDeclaration);
			slots.add(new Slot(SlotRole.INIT, SlotShape.CLAUSE, expanded.start(), expanded.end(),
					List.of(guarded(expanded, () -> declaration(initDeclaration, expanded)))));
		} else {
			// Missing clauses give empty slots placed right after '(' and after each semicolon, so
			// "for (;;)" has three empty slots before its body.
			slots.add(optional(SlotRole.INIT, SlotShape.CLAUSE, loop.initExpression(), tokens.get(open).span().end()));
		}
		slots.add(optional(SlotRole.CONDITION, SlotShape.CONDITION, loop.condition(), tokens.get(first).span().end()));
		slots.add(optional(SlotRole.STEP, SlotShape.VALUE, loop.step(), tokens.get(second).span().end()));
		slots.add(body(SlotRole.BODY, loop.body(), range.start(), true, fields));
		return block(BlockKind.FOR, range, fields, slots);
	}

	private Block ifStatement(IfStatement root, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		attributes(root.attributes(), fields);
		// Flattens an else-if chain into one IF block, with each link adding a condition and a
		// then slot. For "if (a) x; else if (b) y; else z;" the slots hold a, x, b, y and z. Only
		// the first then branch can take a note after its opening brace.
		IfStatement node = root;
		boolean first = true;
		while (true) {
			slots.add(socket(SlotRole.CONDITION, SlotShape.CONDITION, node.condition()));
			slots.add(body(SlotRole.THEN, node.thenBranch(), range.start(), first, fields));
			first = false;
			Statement otherwise = node.elseBranch();
			if (otherwise == null) break;
			// An else branch with attributes, from another source, or that is exactly one macro
			// use is not merged; it becomes a plain else body. The source test comes first because
			// range throws for a node outside the text.
			if (otherwise instanceof IfStatement next
					&& next.attributes().isEmpty() && next.span().sourceId() == main
					&& !isInvocation(range(next).start(), range(next).end())) {
				node = next;
				continue;
			}
			slots.add(body(SlotRole.ELSE, otherwise, range.start(), false, fields));
			break;
		}
		return block(BlockKind.IF, range, fields, slots);
	}

	/** A statement slot: braced slots claim their brace-delimited range. */
	private Slot body(SlotRole role, Statement statement, int blockStart, boolean claimHold, List<Field> fields) {
		// A braced body without attributes that is not one macro use takes its braces' range, with
		// a note on the brace line only when claimHold is set. Any other body lists its labels and
		// statement vertically over the statement's range.
		Range range = range(statement);
		if (statement instanceof CompoundStatement compound && compound.attributes().isEmpty()
				&& !isInvocation(range.start(), range.end()))
			return braced(role, SlotShape.STATEMENTS, range, claimHold ? blockStart : -1, compound.items(), this::blockItem, fields);
		// an unbraced body lists its labels before the statement they label
		var items = new ArrayList<BlockItem>();
		// For "case 1: case 2: x++;" as a body, the items are the two case labels and the
		// increment, each a sibling block.
		while (statement instanceof LabeledStatement labeled) {
			items.add(labeled.label());
			statement = labeled.statement();
		}
		if (statement instanceof UnlabeledStatement unlabeled) items.add(unlabeled);
		return new Slot(role, SlotShape.STATEMENTS, range.start(), range.end(),
				vertical(SlotShape.STATEMENTS, range.start(), range.end(), items, this::blockItem));
	}

	// ---- the seam table -----------------------------------------------

	private <T extends AstNode> Slot braced(SlotRole role, SlotShape shape, Range carried, int blockStart, List<T> declared, BiFunction<T, Range, Block> built, List<Field> fields) {
		// the open brace is searched from the end of the last field inside the owner
		int at = carried.start();
		for (Field field : fields)
			if (field.end() <= carried.end()) at = Math.max(at, field.end());
		// For a statement body the owner's fields lie before carried, so the scan starts at
		// carried's first token, the brace itself. For a tag it starts after the keyword or name
		// and walks forward to the first '{'.
		int open = token(at);
		while (!tokens.get(open).is(Punctuator.LEFT_BRACE)) open++;
		// The closing brace must be carried's last token; otherwise expect throws and the guarded
		// caller demotes the owner.
		int close = expect(token(carried.end()) - 1, Punctuator.RIGHT_BRACE);
		int start = tokens.get(open).span().end();
		// comments right after an open brace on the owner's first line become the owner's note
		int headed = firstComment(start);
		// A note is taken only when the owner's start and the '{' share a line and a comment
		// follows the brace with nothing but spaces between; further same-line comments join the
		// run. For "while (x) { // spin", the note is "// spin" and the slot starts after it,
		// provided the run ends before '}'.
		if (blockStart >= 0 && sameLine(blockStart, tokens.get(open).span().start())
				&& headed < comments.size() && horizontal(start, comments.start(headed))) {
			int noteStart = comments.start(headed);
			int noteEnd = comments.end(headed);
			while (headed + 1 < comments.size() && horizontal(noteEnd, comments.start(headed + 1)))
				noteEnd = comments.end(++headed);
			if (noteEnd <= tokens.get(close).span().start()) {
				fields.add(field(FieldRole.NOTE, noteStart, noteEnd));
				start = noteEnd;
			}
		}
		var children = vertical(shape, start, tokens.get(close).span().start(), declared, built);
		// A child whose macro-widened range reaches past the closing brace shows that the brace
		// falls inside that child, so the owner cannot be projected.
		if (!children.isEmpty() && children.getLast().end() > tokens.get(close).span().start())
			throw new Unprojectable("An unclosed block takes the brace at " + tokens.get(close).span().start());
		return new Slot(role, shape, start, tokens.get(close).span().start(), children);
	}

	private Block expression(Expression expression) {
		// parentheses belong to the slot; the block is built from their content
		Expression content = expression;
		// Parentheses are stripped one level at a time, stopping at non-parenthesized content or
		// at a parenthesized range that is exactly one macro use. A socket over "(a + b)" at
		// [10,17) holds a binary block over [11,16).
		var skipped = range(content);
		while (content instanceof ParenthesizedExpression group
				&& !isInvocation(skipped.start(), skipped.end())) {
			content = group.expression();
			skipped = range(content);
		}
		Expression cause = content;
		Range range = skipped;
		// The build is guarded over the content's range, so a failure demotes only this
		// expression.
		return guarded(range, () -> {
			var fields = new ArrayList<Field>();
			var slots = new ArrayList<Slot>();
			var kind = parts(cause, range, fields, slots);
			return block(kind, range, fields, slots);
		});
	}

	private BlockKind parts(Expression node, Range range, List<Field> fields, List<Slot> slots) {
		return switch (node) {
			case IntegerConstant ignored -> {
				fields.add(field(FieldRole.LITERAL, range));
				yield BlockKind.INTEGER;
			}
			case FloatingConstant ignored -> {
				fields.add(field(FieldRole.LITERAL, range));
				yield BlockKind.FLOATING;
			}
			case CharacterConstant ignored -> {
				fields.add(field(FieldRole.LITERAL, range));
				yield BlockKind.CHARACTER;
			}
			case PredefinedConstant constant -> {
				fields.add(field(FieldRole.LITERAL, range));
				yield constant.kind() == PredefinedConstantKind.NULLPTR ? BlockKind.NULLPTR : BlockKind.BOOLEAN;
			}
			case StringLiteral ignored -> {
				// each string literal token of the file in the range is one field
				for (int t = token(range.start()); t < tokens.size() && tokens.get(t).span().start() < range.end(); t++)
					if (tokens.get(t).kind() == TokenKind.STRING_LITERAL)
						fields.add(tokenField(FieldRole.LITERAL, t));
				yield BlockKind.STRING;
			}
			case IdentifierExpression ignored -> {
				fields.add(field(FieldRole.NAME, range));
				yield BlockKind.NAME;
			}
			case UnaryExpression unary -> {
				// The operator is the first token of the range. The operand of '!' has the
				// condition shape; every other operand has the value shape.
				fields.add(tokenField(FieldRole.OPERATOR, token(range.start())));
				var operator = unary.operator();
				boolean logical = operator == UnaryOperator.LOGICAL_NOT;
				slots.add(socket(SlotRole.OPERAND, logical ? SlotShape.CONDITION : SlotShape.VALUE, unary.operand()));
				yield switch (operator) {
					case ADDRESS_OF -> BlockKind.ADDRESS_OF;
					case DEREFERENCE -> BlockKind.DEREFERENCE;
					case PLUS, MINUS, BITWISE_NOT, LOGICAL_NOT -> BlockKind.UNARY;
				};
			}
			case PrefixIncrementExpression increment -> {
				fields.add(tokenField(FieldRole.OPERATOR, token(range.start())));
				slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, increment.operand()));
				yield BlockKind.INCREMENT;
			}
			case PostfixIncrementExpression increment -> {
				var operand = socket(SlotRole.OPERAND, SlotShape.VALUE, increment.operand());
				slots.add(operand);
				// The postfix operator is the first token at or after the end of the operand slot.
				fields.add(tokenField(FieldRole.OPERATOR, token(operand.end())));
				yield BlockKind.INCREMENT;
			}
			case BinaryExpression binary -> {
				boolean logical = binary.operator() == BinaryOperator.LOGICAL_AND
						|| binary.operator() == BinaryOperator.LOGICAL_OR;
				var shape = logical ? SlotShape.CONDITION : SlotShape.VALUE;
				var left = socket(SlotRole.LEFT, shape, binary.left());
				slots.add(left);
				// The operator is the first token at or after the left slot's end. '&&' and '||'
				// give both operands the condition shape; every other operator gives them the
				// value shape.
				fields.add(tokenField(FieldRole.OPERATOR, token(left.end())));
				slots.add(socket(SlotRole.RIGHT, shape, binary.right()));
				yield BlockKind.BINARY;
			}
			case AssignmentExpression assignment -> {
				var target = socket(SlotRole.TARGET, SlotShape.VALUE, assignment.target());
				slots.add(target);
				fields.add(tokenField(FieldRole.OPERATOR, token(target.end())));
				slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, assignment.value()));
				yield BlockKind.ASSIGN;
			}
			case ConditionalExpression conditional -> {
				slots.add(socket(SlotRole.CONDITION, SlotShape.CONDITION, conditional.condition()));
				slots.add(socket(SlotRole.THEN, SlotShape.VALUE, conditional.thenExpression()));
				slots.add(socket(SlotRole.ELSE, SlotShape.VALUE, conditional.elseExpression()));
				yield BlockKind.CONDITIONAL;
			}
			case CommaExpression comma -> {
				slots.add(socket(SlotRole.LEFT, SlotShape.VALUE, comma.left()));
				slots.add(socket(SlotRole.RIGHT, SlotShape.VALUE, comma.right()));
				yield BlockKind.COMMA;
			}
			case CallExpression call -> {
				// A plain name callee becomes a name field; any other callee becomes a slot. The
				// '(' must be the first token after the callee, and ')' the last token of the
				// call's range.
				int callee;
				if (call.callee() instanceof IdentifierExpression) {
					var field = field(FieldRole.NAME, range(call.callee()));
					fields.add(field);
					callee = field.end();
				} else {
					var slot = socket(SlotRole.CALLEE, SlotShape.VALUE, call.callee());
					slots.add(slot);
					callee = slot.end();
				}
				int open = expect(token(callee), Punctuator.LEFT_PAREN);
				int close = expect(token(range.end()) - 1, Punctuator.RIGHT_PAREN);
				var arguments = new ArrayList<Block>();
				var written = new ArrayList<Range>();
				for (Expression argument : call.arguments()) {
					if (argument.span().sourceId() != main) continue;
					arguments.add(expression(argument));
					written.add(range(argument));
				}
				// everything between the parentheses must be arguments, commas, blanks or comments
				separated(tokens.get(open).span().end(), tokens.get(close).span().start(), written, false);
				slots.add(new Slot(SlotRole.ARGUMENTS, SlotShape.ARGUMENTS, tokens.get(open).span().end(), tokens.get(close).span().start(), arguments));
				yield BlockKind.CALL;
			}
			case SubscriptExpression subscript -> {
				slots.add(socket(SlotRole.ARRAY, SlotShape.VALUE, subscript.array()));
				slots.add(socket(SlotRole.INDEX, SlotShape.VALUE, subscript.index()));
				yield BlockKind.SUBSCRIPT;
			}
			case MemberExpression member -> {
				var object = socket(SlotRole.OBJECT, SlotShape.VALUE, member.object());
				slots.add(object);
				fields.add(tokenField(FieldRole.OPERATOR, token(object.end())));
				fields.add(field(FieldRole.NAME, range(member.member())));
				yield BlockKind.MEMBER_ACCESS;
			}
			case CastExpression cast -> {
				slots.add(type(cast.typeName()));
				slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, cast.operand()));
				yield BlockKind.CAST;
			}
			case SizeofExpression size -> {
				slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, size.operand()));
				yield BlockKind.SIZEOF;
			}
			case SizeofTypeExpression size -> {
				slots.add(type(size.typeName()));
				yield BlockKind.SIZEOF;
			}
			case AlignofExpression alignment -> {
				slots.add(type(alignment.typeName()));
				yield BlockKind.ALIGNOF;
			}
			case GenericSelection generic -> {
				var value = socket(SlotRole.VALUE, SlotShape.VALUE, generic.controllingExpression());
				slots.add(value);
				var associations = new ArrayList<Block>();
				for (GenericAssociation association : generic.associations()) {
					Range expanded = range(association);
					associations.add(guarded(expanded, () -> association(association, expanded)));
				}
				slots.add(list(SlotRole.ASSOCIATIONS, SlotShape.ASSOCIATIONS, associations, value.end()));
				yield BlockKind.GENERIC;
			}
			case CompoundLiteral literal -> {
				for (StorageClassSpecifier specifier : literal.storageClassSpecifiers())
					fields.add(field(FieldRole.KEYWORD, range(specifier)));
				slots.add(type(literal.typeName()));
				Range expanded = range(literal.initializer());
				slots.add(new Slot(SlotRole.INITIALIZER, SlotShape.INITIALIZER, expanded.start(), expanded.end(),
						List.of(initializer(literal.initializer()))));
				yield BlockKind.COMPOUND_LITERAL;
			}
			case ParenthesizedExpression ignored -> throw new IllegalArgumentException("Parentheses are glue of the slot");
		};
	}

	private Block association(GenericAssociation node, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		TypeName type = node.typeName();
		// An association without a type name is the default one, and its keyword is its first
		// token.
		if (type == null) fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
		else slots.add(type(type));
		slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, node.result()));
		return block(BlockKind.ASSOCIATION, range, fields, slots);
	}

	// ---- initializers -------------------------------------------------

	private Block initializer(Initializer node) {
		return switch (node) {
			// An expression initializer is its expression with parentheses stripped. A braced one
			// is a guarded initializer list over its widened range.
			case ExpressionInitializer expression -> expression(expression.expression());
			case BracedInitializer braced -> {
				Range expanded = range(braced);
				yield guarded(expanded, () -> initializerList(braced, expanded));
			}
		};
	}

	private Block initializerList(BracedInitializer braced, Range range) {
		// The braces must be the first and last tokens of the range.
		int open = expect(token(range.start()), Punctuator.LEFT_BRACE);
		int close = expect(token(range.end()) - 1, Punctuator.RIGHT_BRACE);
		var children = new ArrayList<Block>();
		var written = new ArrayList<Range>();
		for (InitializerListEntry entry : braced.entries()) {
			if (entry.span().sourceId() != main) continue;
			Range expanded = range(entry);
			// Several entries can start on one #embed line. The first adds a guarded directive
			// block with the whole line as its written range, and the rest are skipped because the
			// last child already starts at that line.
			var directive = line(expanded.start());
			// the entries an #embed line produces stand as that one directive
			if (directive != null && directive.name().equals("embed")) {
				if (!children.isEmpty() && children.getLast().start() == directive.start()) continue;
				children.add(guarded(directive.start(), directive.end(), () -> directive(directive)));
				written.add(new Range(directive.start(), directive.end()));
				continue;
			}
			// An entry with a designation becomes a guarded designation block; one without becomes
			// its initializer's block directly.
			var designation = entry.designation();
			children.add(designation == null ? initializer(entry.initializer())
					: guarded(expanded, () -> designation(designation, entry, expanded)));
			written.add(expanded);
		}
		// an initializer list may end with a trailing comma
		separated(tokens.get(open).span().end(), tokens.get(close).span().start(), written, true);
		var slots = new ArrayList<Slot>();
		slots.add(new Slot(SlotRole.ENTRIES, SlotShape.ENTRIES, tokens.get(open).span().end(),
				tokens.get(close).span().start(), children));
		return block(BlockKind.INITIALIZER_LIST, range, new ArrayList<>(), slots);
	}

	private Block designation(Designation designation, InitializerListEntry entry, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		// Member designators become name fields and array designators index slots, so ".a[2] = 1"
		// gives a name field, an index slot holding 2, and the initializer slot.
		for (Designator designator : designation.designators()) switch (designator) {
			case MemberDesignator member -> fields.add(field(FieldRole.NAME, range(member.member())));
			case ArrayDesignator array -> slots.add(socket(SlotRole.INDEX, SlotShape.VALUE, array.index()));
		}
		Range expanded = range(entry.initializer());
		slots.add(new Slot(SlotRole.INITIALIZER, SlotShape.INITIALIZER, expanded.start(), expanded.end(),
				List.of(initializer(entry.initializer()))));
		return block(BlockKind.DESIGNATION, range, fields, slots);
	}

	// ---- filling ------------------------------------------------------

	private Slot socket(SlotRole role, SlotShape shape, Expression expression) {
		Range range = range(expression);
		// The slot covers the expression's widened range, parentheses included. Its one child is
		// the expression block, which covers only the stripped content.
		return new Slot(role, shape, range.start(), range.end(), List.of(expression(expression)));
	}

	private Slot optional(SlotRole role, @Nullable Expression expression, int position) {
		return optional(role, SlotShape.VALUE, expression, position);
	}

	private Slot optional(SlotRole role, SlotShape shape, @Nullable Expression expression, int position) {
		// An absent expression gives an empty slot at the given position.
		return expression == null ? new Slot(role, shape, position, position, List.of())
				: socket(role, shape, expression);
	}

	private Slot list(SlotRole role, SlotShape shape, List<Block> items, int emptyAt) {
		// Neighbouring items must be separated by exactly one comma, with none before the first or
		// after the last. The slot runs from the first item's start to the last item's end.
		if (items.isEmpty()) return new Slot(role, shape, emptyAt, emptyAt, items);
		int start = items.getFirst().start();
		int end = items.getLast().end();
		separated(start, end, written(items), false);
		return new Slot(role, shape, start, end, items);
	}

	/** The extents of the blocks, in order. */
	private static List<Range> written(List<Block> items) {
		return items.stream().map(item -> new Range(item.start(), item.end())).toList();
	}

	/**
	 * Verifies that between [start] and [end] everything outside the written
	 * ranges is blank or comment, except exactly one comma between two ranges and,
	 * when [trailing], at most one after the last range.
	 */
	private void separated(int start, int end, List<Range> written, boolean trailing) {
		// Scans each gap in turn: the one before the first range, those between ranges, and the
		// one after the last, skipping comments along the way. For start 10, end 20 and ranges
		// [11,13) and [15,18), [13,15) must hold one comma and [18,20) only blanks, or one comma
		// when trailing is set.
		int at = start;
		int commentAt = firstComment(start);
		for (int i = 0; i <= written.size(); i++) {
			boolean between = i > 0 && i < written.size();
			if (i < written.size() && written.get(i).end() > end)
				throw new Unprojectable("An unclosed entry takes the bracket at " + end);
			int limit = i < written.size() ? written.get(i).start() : end;
			// A leading gap allows no comma, so with no ranges at all the whole region must be
			// blank or comment.
			int commas = between || i > 0 && trailing ? 1 : 0;
			while (at < limit) {
				while (commentAt < comments.size() && comments.end(commentAt) <= at) commentAt++;
				if (commentAt < comments.size() && comments.start(commentAt) <= at) {
					at = comments.end(commentAt);
				} else {
					char c = text.charAt(at++);
					// Any character other than an allowed comma or white space means the parser
					// dropped text here, so the owner is unprojectable.
					if (c == ',' && commas > 0) commas--;
					else if (!BlockDocument.isWhiteSpace(c))
						throw new Unprojectable("Text the parser dropped at " + (at - 1));
				}
			}
			if (between && commas > 0) throw new Unprojectable("No comma before " + limit);
			// The cursor moves past the checked range, unless a skipped comment already carried it
			// further.
			at = Math.max(at, i < written.size() ? written.get(i).end() : end);
		}
	}

	private void attributes(List<AttributeSpecifier> attributes, List<Field> fields) {
		for (AttributeSpecifier attribute : attributes)
			fields.add(field(FieldRole.ATTRIBUTE, range(attribute)));
	}

	/** The keyword token index following leading attributes. */
	private int keyword(List<AttributeSpecifier> attributes, Range range) {
		return token(attributes.isEmpty() ? range.start() : range(attributes.getLast()).end());
	}

	private Block block(BlockKind kind, Range range, List<Field> fields, List<Slot> slots) {
		// Sorting by start puts fields and slots in source order, whatever order the builders
		// added them in; declarator suffixes and notes depend on this.
		fields.sort(BY_START);
		slots.sort(BY_START);
		var children = new ArrayList<Block>();
		for (Slot slot : slots) children.addAll(slot.blocks());
		// every macro use starting in the block must lie wholly inside one child or field
		for (int i = firstInvocation(range.start()); i < invocations.length && invocations[i] < range.end(); i += 2) {
			int mStart = invocations[i];
			int mEnd = invocations[i + 1];
			// An invocation straddling two children, or a child and the block's own text, makes
			// the block unprojectable. The enclosing guarded then builds a raw leaf whose single
			// text field holds it.
			if (!inside(children, mStart, mEnd) && !inside(fields, mStart, mEnd))
				throw new Unprojectable("A macro crosses " + kind + " at " + mStart);
		}
		// The block's features are the usages within its range that it owns and that no child
		// already owns.
		return new Block(kind, range.start(), range.end(), fields, slots, features(kind, range.start(), range.end(), children));
	}

	private Block leaf(BlockKind kind, int start, int end, List<Field> fields) {
		return new Block(kind, start, end, fields, List.of(), features(kind, start, end, List.of()));
	}

	private Block raw(int start, int end) {
		// A raw leaf carries its text as one field and still collects the features in its range.
		return leaf(BlockKind.RAW, start, end, List.of(field(FieldRole.TEXT, start, end)));
	}

	/** A leaf for one macro use: its name and, up to [useEnd], the rest of the use as text. */
	private Block macroUse(int start, int end, int useEnd) {
		// The use's first token is the macro name. The text field runs from the next token up to
		// useEnd and is left out when no token starts before useEnd. For "FOO(1, 2)" the fields
		// are FOO and "(1, 2)".
		int head = token(start);
		var fields = new ArrayList<Field>();
		fields.add(tokenField(FieldRole.NAME, head));
		if (head + 1 < tokens.size() && tokens.get(head + 1).span().start() < useEnd)
			fields.add(field(FieldRole.TEXT, tokens.get(head + 1).span().start(), useEnd));
		return leaf(BlockKind.MACRO_USE, start, end, fields);
	}

	/**
	 * Builds [build] over the range, demoting it to a {@linkplain BlockKind#RAW raw}
	 * leaf when the parse cannot be represented or recursion runs too deep.
	 */
	private Block guarded(Range range, Supplier<Block> build) {
		return guarded(range.start(), range.end(), build);
	}

	@SuppressFBWarnings(
			value = "THROWS_METHOD_THROWS_RUNTIMEEXCEPTION",
			justification = "strict projection rethrows a projector bug unchanged")
	private Block guarded(int start, int end, Supplier<Block> build) {
		// An exact invocation becomes a macro use before any depth or build check, so the builder
		// never sees it.
		if (isInvocation(start, end)) return macroUse(start, end, end);
		// Past MAXIMUM_DEPTH nested builds, the range becomes raw instead of recursing further.
		// finally restores depth on every exit.
		if (depth >= MAXIMUM_DEPTH) return raw(start, end);
		depth++;
		try {
			return build.get();
		} catch (Unprojectable signal) {
			return raw(start, end);
		} catch (RuntimeException ex) {
			// In strict mode an exception other than Unprojectable still becomes raw when it is an
			// IllegalArgumentException over a range touching an outermost invocation; any other is
			// rethrown. Outside strict mode every runtime exception becomes raw.
			boolean macroCrossing = ex instanceof IllegalArgumentException
					&& overlapsInvocation(start, end);
			if (strict && !macroCrossing) throw ex;
			return raw(start, end);
		} finally {
			depth--;
		}
	}

	/**
	 * The most guarded builds that may be nested; a range reached at this depth is projected raw.
	 */
	private static final int MAXIMUM_DEPTH = 160;

	private Set<LanguageFeature> features(BlockKind kind, int start, int end, List<Block> children) {
		// Scans the usages starting in [start, end), beginning at the first that starts at or
		// after start. A usage ending past end is skipped.
		var features = EnumSet.noneOf(LanguageFeature.class);
		for (int i = lowerBound(m -> usages.get(m).span().start(), usages.size(), start);
				i < usages.size() && usages.get(i).span().start() < end; i++) {
			var usage = usages.get(i);
			Span span = usage.span();
			if (span.end() > end) continue;
			var feature = usage.feature();
			// Each usage goes to the deepest owning block that holds it: a block skips the usage
			// when it cannot own it, or when a descendant holding the span can.
			if (!owns(kind, start, end, feature) || ownedBelow(children, span, feature)) continue;
			features.add(feature);
		}
		return features;
	}

	/**
	 * The parameter feature belongs to a parameter block, or to a raw or macro-use
	 * leaf other than one standing for the parameter being built; any other
	 * feature belongs to any block.
	 */
	private boolean owns(BlockKind kind, int start, int end, LanguageFeature feature) {
		if (feature == LanguageFeature.PARAMETER && kind != BlockKind.PARAMETER) {
			var building = parameter;
			return (kind == BlockKind.RAW || kind == BlockKind.MACRO_USE)
					&& (building == null || building.start() != start || building.end() != end);
		}
		return true;
	}

	/** Whether a descendant holding the span already owns the feature. */
	private boolean ownedBelow(List<Block> candidates, Span span, LanguageFeature feature) {
		// Descends along the chain of blocks holding the span, one level at a time through slot
		// children, and stops at the first block that can own the feature. A span that no block at
		// a level holds ends the search with false.
		List<Block> set = candidates;
		while (true) {
			int containing = holding(set, span.start(), span.end());
			if (containing < 0) return false;
			var block = set.get(containing);
			if (owns(block.kind(), block.start(), block.end(), feature)) return true;
			var next = new ArrayList<Block>();
			for (Slot slot : block.slots()) next.addAll(slot.blocks());
			set = next;
		}
	}

	// ---- coordinate queries --------------------------------------------

	private Field field(FieldRole role, Range range) {
		return field(role, range.start(), range.end());
	}

	private Field field(FieldRole role, int start, int end) {
		// The field keeps its text, cut from the projected text at [start, end).
		return new Field(role, start, end, text.substring(start, end));
	}

	private Field tokenField(FieldRole role, int index) {
		return field(role, tokens.get(index).span().start(), tokens.get(index).span().end());
	}

	/**
	 * The node's extent in the file, widened over the macro invocations it
	 * overlaps. A node outside the file, or an empty one, is unprojectable.
	 */
	private Range range(AstNode node) {
		Span span = node.span();
		if (span.sourceId() != main || span.end() <= span.start())
			throw new Unprojectable("Not a node of the file: " + node);
		int start = span.start();
		int end = span.end();
		// Starting at the first invocation ending after start, each invocation that starts before
		// the current end widens the range. For a node [12,15) with invocations [10,14) and
		// [20,25), the first widens it to [10,15), and the second starts too late.
		for (int i = firstOverlapping(start); i < invocations.length && invocations[i] < end; i += 2) {
			start = Math.min(start, invocations[i]);
			end = Math.max(end, invocations[i + 1]);
		}
		return new Range(start, end);
	}

	/** The first of the outermost invocation spans ending after the offset. */
	private int firstOverlapping(int offset) {
		// Binary search over the pairs for the first end greater than offset. The result is a flat
		// index, equal to invocations.length when there is none.
		int lo = 0;
		int hi = invocations.length / 2;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (invocations[2 * mid + 1] < offset + 1) lo = mid + 1;
			else hi = mid;
		}
		return 2 * lo;
	}

	/** Whether the span contains any part of an outermost macro invocation. */
	private boolean overlapsInvocation(int start, int end) {
		// With sorted, disjoint invocations, the first one ending after start decides the answer,
		// so the loop body runs at most once.
		for (int i = firstOverlapping(start); i < invocations.length; i += 2)
			return invocations[i] < end;
		return false;
	}

	/** Whether the range is exactly one macro invocation, as written. */
	private boolean isInvocation(int start, int end) {
		// Only the first invocation starting at or after start can start exactly there.
		int i = firstInvocation(start);
		return i < invocations.length && invocations[i] == start && invocations[i + 1] == end;
	}

	/** The first of the outermost invocation spans starting at the offset or past it. */
	private int firstInvocation(int offset) {
		// Works like firstOverlapping but on starts. With starts at 10 and 30, offset 10 gives 0,
		// offset 11 gives 2, and offset 31 gives 4, the array length.
		int lo = 0;
		int hi = invocations.length / 2;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (invocations[2 * mid] < offset) lo = mid + 1;
			else hi = mid;
		}
		return 2 * lo;
	}

	/** The first index in [0, count) whose ascending key is at least [offset]. */
	private static int lowerBound(IntUnaryOperator key, int count, int offset) {
		// Returns count when every key is below offset. The unsigned shift keeps the midpoint
		// correct even if low + high overflows.
		int low = 0;
		int high = count;
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (key.applyAsInt(middle) < offset) low = middle + 1;
			else high = middle;
		}
		return low;
	}

	/**
	 * Index of the first token starting at or after offset, or the token count when there is none,
	 * so token(end) - 1 is the last token starting before end. With starts 0, 4 and 8, token(4) is
	 * 1, token(5) is 2 and token(9) is 3.
	 */
	private int token(int offset) {
		return lowerBound(i -> starts[i], starts.length, offset);
	}

	/**
	 * An index out of range or a different token becomes Unprojectable, which a guarded caller
	 * turns into a raw leaf.
	 */
	private int expect(int index, Punctuator punctuator) {
		if (index < 0 || index >= tokens.size() || !tokens.get(index).is(punctuator))
			throw new Unprojectable("Expected " + punctuator + " at token " + index);
		return index;
	}

	private int matching(int open) {
		Punctuator opening = tokens.get(open).punctuator();
		Punctuator closing = switch (opening) {
			case LEFT_PAREN -> Punctuator.RIGHT_PAREN;
			case LEFT_BRACKET -> Punctuator.RIGHT_BRACKET;
			case LEFT_BRACE -> Punctuator.RIGHT_BRACE;
			default -> throw new Unprojectable("Not an opening bracket: " + opening);
		};
		// Counts only the bracket kind found at open, ignoring other kinds in between. The open
		// token raises depth to 1, and the first closing token that brings it back to 0 is the
		// match.
		int depth = 0;
		for (int t = open; t < tokens.size(); t++) {
			if (tokens.get(t).is(opening)) depth++;
			else if (tokens.get(t).is(closing) && --depth == 0) return t;
		}
		throw new Unprojectable("Unbalanced " + opening);
	}

	/** The number of unseen tokens in the range. */
	private int unseen(int start, int end) {
		// Counts the unseen tokens starting in [start, end) as the difference of two prefix
		// entries.
		return unseen[token(end)] - unseen[token(start)];
	}

	private int firstComment(int offset) {
		return lowerBound(comments::start, comments.size(), offset);
	}

	private int firstLine(int offset) {
		return lowerBound(i -> lines.get(i).start(), lines.size(), offset);
	}

	private @Nullable Line line(int offset) {
		// The last line starting at or before offset holds the offset when that line ends after
		// it.
		int i = firstLine(offset + 1) - 1;
		return i >= 0 && lines.get(i).end() > offset ? lines.get(i) : null;
	}

	private static boolean inside(List<? extends Ranged> ranges, int start, int end) {
		return holding(ranges, start, end) >= 0;
	}

	/** The index of the last range starting at or before [start] if it covers [start, end), or -1. */
	private static int holding(List<? extends Ranged> ranges, int start, int end) {
		// Only the last range starting at or before start is examined, which is enough for sorted
		// ranges that do not overlap. The end > start test leaves an empty query at a range's end
		// outside it: for [5,10), the query [10,10) gives -1.
		int before = lowerBound(i -> ranges.get(i).start(), ranges.size(), start + 1) - 1;
		return before >= 0 && ranges.get(before).end() >= end && ranges.get(before).end() > start ? before : -1;
	}

	private boolean horizontal(int start, int end) {
		// True when [start, end) is empty or holds only white space without a line break; false
		// when start is past end.
		if (start > end) return false;
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r' || !BlockDocument.isWhiteSpace(c)) return false;
		}
		return true;
	}

	private boolean sameLine(int start, int end) {
		// Any characters other than line breaks may lie between the offsets, code included.
		for (int i = start; i < end; i++) if (text.charAt(i) == '\n' || text.charAt(i) == '\r') return false;
		return true;
	}

	/**
	 * Whether the comment at [note] trails the block ending at [end] on the same
	 * line; in an enumerator list a separating comma may stand between them.
	 */
	private boolean noteFollows(int end, int note, SlotShape shape) {
		for (int i = end; i < note; i++) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r'
					|| !BlockDocument.isWhiteSpace(c) && (c != ',' || shape != SlotShape.ENUMERATORS))
				return false;
		}
		return true;
	}

	/**
	 * A half-open offset range in the projected text.
	 */
	private record Range(int start, int end) {}

	/**
	 * Signals that a part cannot be shown as blocks. guarded catches it and makes a raw leaf, in
	 * strict mode too.
	 */
	private static final class Unprojectable extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Unprojectable(String message) {
			// The two false flags turn off suppressed exceptions and stack-trace capture, which
			// makes the signal cheap to throw.
			super(message, null, false, false);
		}
	}

	/** A directive line's extent and name, and its include header when present. */
	private record Line(int start, int end, String name, @Nullable Span header) {}

	/**
	 * Orders blocks, fields and slots by start offset, as needed for sorting the pieces and for
	 * binary searches over them.
	 */
	private static final Comparator<Ranged> BY_START = Comparator.comparingInt(Ranged::start);
}
