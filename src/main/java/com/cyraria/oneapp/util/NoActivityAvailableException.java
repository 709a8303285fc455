package com.cyraria.oneapp.util;

/**
 * Thrown as a UIException subtype; each constructor passes its arguments unchanged to the
 * superclass.
 */
public class NoActivityAvailableException extends UIException
{
  /**
   * Creates a new {@code NoActivityAvailableException} with {@code null} as its detail message.
   * The cause is not initialized, and may subsequently be initialized by a
   * call to {@link #initCause}.
   */
  public NoActivityAvailableException()
  {
  }

  /**
   * Constructs a new {@code NoActivityAvailableException} with the specified detail message
   * and cause.
   *
   * <p> Note that the detail message associated with <code>cause</code> is
   * <i>not</i> automatically incorporated into this exception's detail
   * message.
   *
   * @param message the detail message (which is saved for later retrieval
   *                by the {@link #getMessage()} method).
   * @param cause   the cause (which is saved for later retrieval by the
   *                {@link #getCause()} method).  (A null value is permitted,
   *                and indicates that the cause is nonexistent or unknown.)
   */
  public NoActivityAvailableException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Constructs a new {@code NoActivityAvailableException} with the specified detail message.
   * The cause is not initialized, and may subsequently be initialized by
   * a call to {@link #initCause}.
   *
   * @param message the detail message. The detail message is saved for
   *                later retrieval by the {@link #getMessage()} method.
   */
  public NoActivityAvailableException(String message)
  {
    super(message);
  }

  /**
   * Constructs a new {@code NoActivityAvailableException} with the specified cause and a
   * detail message of {@code (cause==null ? null : cause.toString())} (which
   * typically contains the class and detail message of {@code cause}).
   *
   * @param cause the cause (which is saved for later retrieval by the
   *              {@link #getCause()} method).  (A null value is permitted,
   *              and indicates that the cause is nonexistent or unknown.)
   */
  public NoActivityAvailableException(Throwable cause)
  {
    super(cause);
  }
}
