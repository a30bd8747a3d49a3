// Stand-in for the vendor ENOVIA ADK (matrix.util), written from the project's call sites.
package matrix.util;

public class MatrixException extends Exception {
	private static final long serialVersionUID = 1L;

	public MatrixException(String message) {
		super(message);
	}

	public MatrixException(Throwable cause) {
		super(cause);
	}
}
