// Stand-in for the vendor ENOVIA ADK (matrix.util), written from the project's call sites.
package matrix.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

import matrix.db.Context;

public class DateFormatUtil {
	/** The server's date format, as the stand-in data names it (none without a context). */
	public static SimpleDateFormat initDateFormat(Context context) throws MatrixException {
		return context == null ? null : new SimpleDateFormat(context.db().dateFormat(), Locale.US);
	}
}
