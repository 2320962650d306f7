package model2_1.exception;

/**
 * Thrown when data is used before it has been loaded.
 */
public class NotInitialisedException extends RuntimeException
{
	/**
	 * @param what the data that has not been loaded, e.g. "Sample list"
	 */
	public NotInitialisedException(String what)
	{
		super(what + " not initialised");
	}
}
