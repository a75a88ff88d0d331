package com.lorsatia.api;

/**
 * Errors that suggest the platform is in a state in which continued execution is impossible
 * or unadvisable.
 * Wraps up internal implementation expections or errors so that users of the API
 * can be confident that any output is complete as possible and not interrupted 
 * because of an error not caused by the input.
 */
public class LorsaTiaError extends Error {
	private static final long serialVersionUID = 1L;
    /** 
     * Throwable that caused this error */ 
    private final Throwable cause; 
    
    /** Creates LorsaTiaError with speciifed message
	 * @param message error message
	 */
	public LorsaTiaError(String message) {
		super(message);
		this.cause=null;
	}
    
    /** Creates LorsaTiaError for specified Throwable
	 * @param cause
	 */
	public LorsaTiaError(Throwable cause) {
		super(cause.getMessage());
		this.cause=cause;
	}

    /** Creates LorsaTiaError with specified message and cause
	 * @param message may be null
	 * @param cause
	 */
	public LorsaTiaError(String message, Throwable cause) {
		super(message != null && message.length()!=0 ? message : 
			cause.getMessage());
		this.cause=cause;
	}
    
    /** Return underlying Throwable. 
     * @return throwable that triggerd error
     */
    public Throwable getThrowable() {
    	return cause;
    }
    
    /** Return underlying Throwable. 
     * @return method from parent class Throwable 
     * @see #getThrowable()
     */
    @Override
    public Throwable getCause() {return cause;}
     
   public static int initState =  0;
static{
   if (initState != 0) {
      initState = 18;
   }
}
}
