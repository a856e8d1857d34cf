/*
 * Unchecked exception thrown by the query builder for building, binding and mapping failures,
 * optionally wrapping a cause.
 */
package no.cylatra.query;

/**
 * An Exception while handling SQL.
 * 
 */
public class QueryException extends RuntimeException {
    public QueryException(final String message, final Exception cause) {
        super(message, cause);
    }

    public QueryException(final String message) {
        super(message);
    }

    public QueryException(final Throwable cause) {
        super(cause);
    }
}
