/*
 * Checked exception that carries a Type category and a message. getMessage and toString return the
 * two stored fields, because the Exception superclass is given neither.
 */
package com.enterprise.alcosystems.exception;

public class SmartphoneException  extends Exception {

    private static final long serialVersionUID = 2995757905327823769L;

    public SmartphoneException(Type type, String message)
    {
        mType = type;
        mMessage = message;
    }

    public Type getType()
    {
        return mType;
    }

    @Override
    public String getMessage()
    {
        return mMessage;
    }

    @Override
    public String toString()
    {
        // A null type makes this throw NullPointerException, because name() is called on it.
        return String.format("SmartphoneException: %s. Message: %s", mType.name(), mMessage);
    }

    protected final Type mType;
    protected final String mMessage;

    public static enum Type
    {
        IO_EXCEPTION,
        HTTP_EXCEPTION,
        FAILURE_RESPONSE,
        JASON_PARSE_FAIL,
        XML_PARSER_EXCEPTION,
        URI_SYNTAX_EXCEPTION
    };
}
