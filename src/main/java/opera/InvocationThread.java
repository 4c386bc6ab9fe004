/*
 * Runs a reflective method call on its own thread, then hands the return value or the caught
 * exception, with the resumer, to the native setInvocationResult.
 */
package opera;

import java.lang.reflect.Method;

import netscape.javascript.JSObject;

class InvocationThread extends  Thread
{
	private Object			object;
	private Method			method;
	private Object			args[];
	private JSObject		resumer;
	
	
	InvocationThread( Object object,Method method,Object[] args,JSObject resumer )
	{
		this.object = object;
		this.method = method;
		this.args = args;
		this.resumer = resumer;
	}
	
	public void run()
	{
		try
		{
			setInvocationResult( method.invoke( object,args ),resumer );
		}
		catch( Exception e )
		{
			e.printStackTrace( System.err );
			// Exceptions thrown by the target arrive wrapped in InvocationTargetException, and
			// that wrapper is what gets passed on.
			setInvocationResult( e,resumer );
		}
	}
	
	private native void setInvocationResult( Object result,JSObject resumer );
}
