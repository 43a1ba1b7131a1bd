// Stand-in for GSEA: written from this program's calls, not GSEA's code.
package edu.mit.broad.genome.parsers;

/**
 * A file that cannot be read as the format it should have.
 */
public class ParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParserException(String message) {
		super(message);
	}

	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
