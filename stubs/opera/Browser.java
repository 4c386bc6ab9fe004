/*
 * Stand-in for the browser, the host of this bridge, which is not rebuilt here. It loads the native
 * library of stubs/browser.c, supplies the resumer, and for the command line CLASS MEMBER [VALUE ...]
 * does what the browser does for a script that touches CLASS.MEMBER: CLASS new VALUE... constructs,
 * CLASS FIELD reads a static field, CLASS METHOD VALUE... calls a static method.
 */
package opera;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import netscape.javascript.JSObject;

public class Browser
{
	/**
	 * The script waiting for an invoked call: call takes the resumed value, the other methods do nothing.
	 */
	static class Resumer extends JSObject
	{
		private Object	value;
		private boolean	resumed;
		
		public synchronized Object call( String name,Object... args )
		{
			value = args[0];
			resumed = true;
			notifyAll();
			return null;
		}
		
		synchronized Object await() throws InterruptedException
		{
			while( !resumed )
				wait();
			return value;
		}
		
		public Object eval( String s ) { return null; }
		public Object getMember( String name ) { return null; }
		public void setMember( String name,Object value ) { }
		public void removeMember( String name ) { }
		public Object getSlot( int index ) { return null; }
		public void setSlot( int index,Object value ) { }
	}
	
	/**
	 * Calls a private entry of MethodResolver, as the browser does through JNI.
	 */
	static Object entry( String name,Object... args ) throws Exception
	{
		for( Method m : MethodResolver.class.getDeclaredMethods() )
		{
			if( m.getName().equals( name ))
			{
				m.setAccessible( true );
				return m.invoke( null,args );
			}
		}
		throw new NoSuchMethodException( name );
	}
	
	static Object convert( Class type,String value )
	{
		if( type.equals( Boolean.TYPE ) || type.equals( Boolean.class ))
			return Boolean.valueOf( value );
		if( !type.isPrimitive() && !type.equals( Double.class ))
			return value;
		Double d = Double.valueOf( value );
		switch( type.getName() )
		{
		case "byte":
			return d.byteValue();
		case "char":
			return (char)d.intValue();
		case "short":
			return d.shortValue();
		case "int":
			return d.intValue();
		case "long":
			return d.longValue();
		case "float":
			return d.floatValue();
		}
		return d;
	}
	
	static Object[] convert( Class[] types,String[] argv )
	{
		Object[] args = new Object[types.length];
		for( int i=0; i < types.length; i++ )
			args[i] = convert( types[i],argv[i+2] );
		return args;
	}
	
	public static void main( String[] argv ) throws Exception
	{
		System.loadLibrary( "browser" );
		Class cls = Class.forName( argv[0] );
		String name = argv[1];
		String letters = "";
		for( int i=2; i < argv.length; i++ )
		{
			try
			{
				Double.parseDouble( argv[i] );
				letters += "n";
			}
			catch( NumberFormatException e )
			{
				letters += argv[i].equals( "true" ) || argv[i].equals( "false" ) ? "b" : "s";
			}
		}
		
		int kind = argv.length == 2 ? MethodResolver.hasField( cls,name,true ) & 7 : MethodResolver.JSTYPE_NOTFOUND;
		
		if( name.equals( "new" ))
		{
			String descriptor = MethodResolver.findMethod( cls,"<init>",letters,true );
			for( Constructor c : cls.getConstructors() )
			{
				if( MethodResolver.makeSignature( null,c.getParameterTypes() ).equals( descriptor ))
				{
					Object object = entry( "newObject",c,convert( c.getParameterTypes(),argv ));
					System.out.println( descriptor + " " + object );
					return;
				}
			}
		}
		else if( kind != MethodResolver.JSTYPE_NOTFOUND )
		{
			Object value = kind == MethodResolver.JSTYPE_NUMBER ? MethodResolver.getFieldDouble( cls,name,null ) :
				kind == MethodResolver.JSTYPE_BOOLEAN ? MethodResolver.getFieldBoolean( cls,name,null ) :
				MethodResolver.getFieldObject( cls,name,null );
			System.out.println( MethodResolver.getFieldTypeName( cls,name,true ) + " " + value );
			return;
		}
		else if( MethodResolver.hasMethod( cls,name,true ) != MethodResolver.JM_NOTFOUND )
		{
			String descriptor = MethodResolver.findMethod( cls,name,letters,true );
			for( Method m : cls.getMethods() )
			{
				if( m.getName().equals( name ) && MethodResolver.makeSignature( m.getReturnType(),m.getParameterTypes() ).equals( descriptor ))
				{
					Resumer resumer = new Resumer();
					entry( "invoke",null,m,convert( m.getParameterTypes(),argv ),resumer );
					Object result = resumer.await();
					System.out.println( descriptor + " " + ( result instanceof Throwable ? ((Throwable)result).getCause() : result ));
					return;
				}
			}
		}
		System.err.println( "no member " + name + " of " + argv[0] + " fits" );
		System.exit( 1 );
	}
}
