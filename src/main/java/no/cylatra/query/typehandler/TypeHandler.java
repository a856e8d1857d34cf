package no.cylatra.query.typehandler;

/**
 * Converts a property's value to a JDBC parameter and a result value back to the property's type.
 */
public interface TypeHandler {

    Object convertParameter(Object parameter);

    Object convertResult(Object result);

    /**
     * The JDBC type code used to bind the parameter, also when it is null.
     */
    Integer sqlType();
}
