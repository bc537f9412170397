package com.hp.hpl.sparta.xpath;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits an XPath string into number, string, quoted-literal and single-character tokens, reading
 * one character past each token.
 */
public class XPathTokenizer {
	private static final int EOF = -1;
	private static final int STRING = -3;
	private static final int NUMBER = -2;
	private static final int WHITESPACE = -5;
	// the token type is the character itself
	private static final int ORDINARY = -6;

	/**
	 * Indexed by the raw char value, so the input must be ASCII: a char at or above 0x80 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int[] charClasses = new int[0x80];	// 문자열분류
	public int tokenType;				// 기호(문자 및 문자(양쪽따움표, 쌍따움표))		
	public int numberValue;				// 숫자 토큰 값		
	public String stringValue;			// 문자열 토큰 값		
	private Reader reader;
	private int lookahead;     			// 기호와 관련하여 예측을 보관하고 있는 변수
	private StringBuffer tokenBuffer = new StringBuffer();	// 현재 토큰의 문자들을 모으는 버퍼
	private boolean pushedBack;				// pushBack() 후 다음 nextToken()이 현재 토큰을 다시 돌려주는지의 여부
	private char quoteChar;


	public XPathTokenizer(Reader reader) throws IOException {
		this.reader = reader;
		for (int i = 0; i < charClasses.length; ++i) {
			charClasses[i] = ORDINARY;
		}
		charClasses[' '] = WHITESPACE;
		charClasses['\t'] = WHITESPACE;
		charClasses['\n'] = WHITESPACE;
		charClasses['\r'] = WHITESPACE;
		for (int i = '0'; i <= '9'; ++i) {
			charClasses[i] = NUMBER;
		}
		for (int i = 'A'; i <= 'Z'; ++i) {
			charClasses[i] = STRING;
		}
		for (int i = 'a'; i <= 'z'; ++i) {
			charClasses[i] = STRING;
		}
		charClasses['.'] = STRING;
		charClasses['_'] = STRING;
		charClasses['-'] = STRING;
		charClasses[':'] = STRING;
		charClasses['?'] = STRING;
		// Quote classes are the positive char codes, kept apart from the negative class constants.
		charClasses['"'] = '"';
		charClasses['\''] = '\'';
		// Reads ahead, so the first nextToken() returns the first token.
		nextToken();
	}


	// Returns the next token type; after pushBack() the current token is returned again.
	public int nextToken() throws IOException {
		if (!pushedBack) {
			// The token returned now was classified at the end of the previous call (for the
			// first token, by the call in the constructor).
			this.tokenType = lookahead;
			boolean done = false;
			do {
				int ch;
				int charClass;
				boolean extraSpace = false; // true if a space was skipped before
				// this token char.
				for (;;) {
					ch = reader.read();
					if (ch != -1) {
						charClass = charClasses[ch];
					}
					else {
						if (quoteChar != 0) {
							throw new IOException("Unterminated quote");
						}
						charClass = EOF;
					}
					// Whitespace inside a quoted literal is kept as part of it.
					boolean space = (quoteChar == 0 && charClass == WHITESPACE);
					extraSpace = (extraSpace || space); 
					if (!space) {
						break; // we have a token char, not a blank.
					}
				}
				if (charClass == '"' || charClass == '\'') {
					if (quoteChar != 0) {
						if (quoteChar == charClass) {
							quoteChar = 0; // ending the current quoted
							// literal.
						}
					}
					else {
						quoteChar = (char) charClass; // starting a quoted
						// literal
					}
				}
				if (quoteChar != 0) {
					charClass = quoteChar;
				}
				// A token ends on skipped space, on a class change, or at once for EOF and
				// ORDINARY chars. Inside quotes the class stays quoteChar, so the whole literal is
				// one run.
				done = extraSpace || (tokenType >= -1 && tokenType != '"' && tokenType != '\'') || tokenType != charClass;
				if (done) {
					switch (tokenType) {
					    case NUMBER:
						// A run beyond int range, e.g. "2147483648", throws NumberFormatException.
						numberValue = Integer.parseInt(tokenBuffer.toString());
						tokenBuffer.setLength(0);
						break;
					    case '"':
					    case '\'':
					    case STRING:						    	
						if(tokenType == STRING) {
						    stringValue = tokenBuffer.toString();
						}
						else {
						    // Strips the enclosing quotes, e.g. 'abc' becomes abc.
						    stringValue = tokenBuffer.toString().substring(1, tokenBuffer.length()-1);
						}
												
						tokenBuffer.setLength(0);
					}
					if (charClass != WHITESPACE) {
						// An ORDINARY char becomes its own token type, e.g. '/' gives 47.
						lookahead = (charClass != ORDINARY) ? charClass : ch;
					}
				}
				switch (charClass) {
				case NUMBER: // NUMBER
				case STRING: // STRING
				case '"': // "
				case '\'': // '
					// The buffer is flushed above first, so this char starts the next token's
					// text.
					tokenBuffer.append((char) ch);
					break;
				}
			} while (!done);
			return tokenType;
		}
		else {
			pushedBack = false;
			return tokenType;
		}
	}
	/**
	 * Holds only one token. The next nextToken() returns the same tokenType and values without
	 * reading.
	 */
	public void pushBack() {
		pushedBack = true;
	}
	@Override
	public String toString() {
		switch (tokenType) {
		case EOF:
			return "(EOF)";
		case NUMBER: // number
			return Integer.toString(numberValue);
		case STRING:
		case '"':
			return "\"" + stringValue + "\"";
		case '\'':
		    return "'" + stringValue + "'";
		default:
			return "'" + (char) tokenType + "'";
		}
	}



}
