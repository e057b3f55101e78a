/*
 * Wraps a parser's token list in a forward-only cursor whose final token is always end-of-file, so
 * lookahead and consumption cannot run past the list. The constructor appends that token when it
 * is missing. peek, at and accept inspect the current token, while advance moves forward but stops
 * on end-of-file. Lookups by offset or index clamp to the last token.
 */
package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;

import telretra.compat.RuntimeCompat;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/** Token cursor that exposes spans and always terminates with end-of-file. */
final class TokenCursor {
  private final List<Token> tokens;
  private int position;

  TokenCursor(List<Token> tokens) {
    this.tokens = withEndOfFile(tokens);
  }

  private static List<Token> withEndOfFile(List<Token> tokens) {
    if (!tokens.isEmpty() && RuntimeCompat.getLast(tokens).isEndOfFile()) {
      return List.copyOf(tokens);
    }
    var copy = new ArrayList<>(tokens);
    Span end;
    if (tokens.isEmpty()) {
      end = Span.NONE;
    } else {
      var last = RuntimeCompat.getLast(tokens).span();
      // The appended token gets an empty span at the end of the last token, so a last token ending
      // at offset 10 gives 10..10.
      end = last.isNone() ? Span.NONE : new Span(last.sourceId(), last.end(), last.end());
    }
    copy.add(Token.endOfFile(end));
    return List.copyOf(copy);
  }

  Token peek() {
    return tokens.get(position);
  }

  Token peek(int offset) {
    return tokens.get(Math.min(position + offset, tokens.size() - 1));
  }

  Token advance() {
    var token = tokens.get(position);
    // The position never moves past end-of-file, so repeated calls keep returning it and peek
    // stays in range.
    if (!token.isEndOfFile()) {
      position++;
    }
    return token;
  }

  Token previous() {
    // At position 0 this returns the first token rather than failing.
    return tokens.get(Math.max(position - 1, 0));
  }

  Token tokenAt(int index) {
    return tokens.get(RuntimeCompat.clamp(index, 0, tokens.size() - 1));
  }

  int position() {
    return position;
  }

  boolean atEndOfFile() {
    return peek().isEndOfFile();
  }

  boolean at(Punctuator punctuator) {
    return peek().is(punctuator);
  }

  boolean at(Keyword keyword) {
    return peek().is(keyword);
  }

  boolean atIdentifier() {
    return peek().kind() == TokenKind.IDENTIFIER;
  }

  boolean accept(Punctuator punctuator) {
    if (at(punctuator)) {
      advance();
      return true;
    }
    return false;
  }

  boolean accept(Keyword keyword) {
    if (at(keyword)) {
      advance();
      return true;
    }
    return false;
  }

  Span spanFrom(Span start) {
    return Spans.join(start, previous().span());
  }
}
