// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

/** Marker of the select rows, used by the project only as a generic bound. */
public interface ErrorObject<T> {
}
