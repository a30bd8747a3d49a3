// Stand-in for the vendor ENOVIA ADK (matrix.util), written from the project's call sites.
package matrix.util;

/** Marker shared by the business object and relationship select rows. */
public interface ObjectWithSelectHelper {
}
