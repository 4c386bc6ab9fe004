/*
 * Static reflection helpers that answer lookups by class and member name: whether a public method
 * or field exists, which overload fits a string of one-letter argument codes, and what JVM type
 * descriptor it has. findMethod filters candidates with isApplicable and builds its answer with
 * makeSignature and getTypeSignature. Field readers turn any failure into a default value. The
 * static initializer fills the Class constants that isApplicable and classToJSType compare
 * against.
 */
package opera;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import netscape.javascript.JSObject;

class MethodResolver
{
	static Class jsobjectClass, objectClass, stringClass, classClass,doubleClass,booleanClass;
	
	static
	{
		try
		{
			jsobjectClass = Class.forName("netscape.javascript.JSObject");
			objectClass = Class.forName("java.lang.Object");
			stringClass = Class.forName("java.lang.String");
			classClass  = Class.forName("java.lang.Class");
			doubleClass = Class.forName("java.lang.Double");
			booleanClass = Class.forName("java.lang.Boolean");
		}
		catch(ClassNotFoundException e)
		{
		}
	}
	
	/**
	 * Returns the descriptor of the first public constructor, or public method including inherited
	 * ones, whose parameters fit signature, or null. Constructors are asked for by the name
	 * "<init>". With several fitting overloads, the first in reflection's array order wins. For
	 * example, a found String m(int) gives "(I)Ljava/lang/String;".
	 */
	static String findMethod(  Class objClass,String methodName,String signature,boolean classOnly )
	{
		if( methodName.equals( "<init>"))
		{
			Constructor[] constructors = objClass.getConstructors();
			for( int i=0; i < constructors.length; i++ )
			{
				// A constructor needs no instance, so classOnly lets every one through. A null
				// signature accepts the first constructor. The descriptor always ends
				// in V, so a constructor taking (int, String) gives "(ILjava/lang/String;)V".
				if( signature == null || isApplicable(constructors[i].getParameterTypes(),signature) )
					return makeSignature( null,constructors[i].getParameterTypes());    
			}
			
			return null; // no good
		}
		else
		{
			Method[] methods = objClass.getMethods();
			
			for( int i=0; i < methods.length; i++ )
			{
				if( methodName.equals( methods[i].getName() ))
				{
					// classOnly means there is no receiver, so instance methods are passed over
					// even when their parameters fit.
					if( (!classOnly || Modifier.isStatic(methods[i].getModifiers())) &&
					    isApplicable( methods[i].getParameterTypes(),signature ))
						return makeSignature( methods[i].getReturnType(),methods[i].getParameterTypes() );
				}
			}
			
			return null;  // no good
		}
	}
	
	//
	// Checks each character of the argument signature against the
	// parameter type at the same position.
	//
	static boolean isApplicable( Class[] parameterTypes,String signature )
	{
		// Each character stands for one argument, so two parameters pass this test against "jz"
		// but fail against "j".
		if( signature.length() != parameterTypes.length )
			return false;
		
		for( int i=0; i < parameterTypes.length; i++ )
		{
			if( parameterTypes[i].equals( Boolean.TYPE ))
			{
			}
			else if( parameterTypes[i].equals( Byte.TYPE ))
			{
				// Every numeric and char primitive rejects only code 'c'; boolean accepts any
				// code.
				if( signature.charAt(i) == 'c' )
					return false;
			}
			else if( parameterTypes[i].equals( Character.TYPE ))
			{
				if( signature.charAt(i) == 'c' )
					return false;
			}
			else if( parameterTypes[i].equals( Double.TYPE  ))
			{
				if( signature.charAt(i) == 'c' )
					return false;
			}
			else if( parameterTypes[i].equals( Float.TYPE ))
			{
				if( signature.charAt(i) == 'c' )
					return false;
			}
			else if( parameterTypes[i].equals( Integer.TYPE ))
			{
				if( signature.charAt(i) == 'c' )
					return false;
			}
			else if( parameterTypes[i].equals( Long.TYPE ))
			{
				if( signature.charAt(i) == 'c') 
					return false;
			}
			else if( parameterTypes[i].equals( Short.TYPE ))
			{
				if( signature.charAt(i) == 'c' )
					return false;
			}
			else if( parameterTypes[i].equals( jsobjectClass ))
			{
				// A JSObject parameter rejects b, n, s and u, and accepts the rest.
				switch( signature.charAt(i) )
				{
				case 'b':
				case 'n':
				case 's':
				case 'u':
					return false;
				}
			}
			else if( parameterTypes[i].equals( objectClass) || parameterTypes[i].equals( stringClass ))
			{
			}
			else if( parameterTypes[i].equals( classClass ))
			{
				// the parameter is a java.lang.Class
				switch( signature.charAt(i) )
				{
				case 'c':
					break;
				case 'o':
					break;
				default:
					return false;
				}
			}
			else if( parameterTypes[i].equals( doubleClass ))
			{
				// the parameter is a java.lang.Double 
				switch( signature.charAt(i) )
				{
				// A boxed Double takes j, n or o, while a Class takes c or o and a boxed Boolean
				// only z.
				case 'j':
					break;
				case 'n':
					break;
				case 'o':
					break;
				default:
					return false;
				}
			}
			else if( parameterTypes[i].equals( booleanClass ))
			{
				if( signature.charAt(i) != 'z' )
					return false;
			}
			else if( parameterTypes[i].isPrimitive())
			{
				// ie. is not handled yet
				return false;
			}
			else
			{
				// Every other reference type, arrays and other boxed types included, accepts only
				// a, j and z.
				switch( signature.charAt(i) )
				{
				case 'a':
					break;
				case 'j':
					break;
				case 'z':
					break;
				default:
					return false;
				}
			}
		}
		
		// Reached only when every position passed, so zero parameters with an empty signature give
		// true.
		return true;
	}
	
	/**
	 * Puts the parameter descriptors in parentheses, then the return descriptor, or V for a null
	 * returnType. Null entries in paramTypes are left out. (int[], double) returning boolean gives
	 * "([ID)Z".
	 */
	static String makeSignature( Class returnType,Class[] paramTypes )
	{
		String		signature = new String("(");
		
		for( int i=0; i < paramTypes.length; i++ )
		{
			if( paramTypes[i] != null )
				signature = signature + getTypeSignature( paramTypes[i] );
		}
		
		signature += ")";
		
		if( returnType != null )
			signature += getTypeSignature( returnType );
		else
			signature += "V";
		
		return signature;
	}
	
	/**
	 * Type codes occupy the values 0 to 5, so the STATIC and FINAL bits (8, 16) can be ORed in and
	 * a mask of 7 recovers the code.
	 */
	static final int JSTYPE_NOTFOUND = 0;
	static final int JSTYPE_NUMBER   = 1;
	static final int JSTYPE_BOOLEAN  = 2;
	static final int JSTYPE_OBJECT   = 3;
	static final int JSTYPE_JAVAARRAY = 4;
	static final int JSTYPE_JAVAOBJECT = 5;
	
	static final int JSTYPE_STATIC   = 8;
	static final int JSTYPE_FINAL    = 16;
	
	static final int JM_NOTFOUND  = 0;
	static final int JM_NONSTATIC = 1;
	static final int JM_STATIC    = 2;
	
	/**
	 * ORs one bit per public method of that name, so a name with both static and instance
	 * overloads gives 3. With classOnly the result is 0 or 2. Parameters are not examined.
	 */
	static int hasMethod( Class jClass,String methodName,boolean classOnly	)
	{
		Method[] methods = jClass.getMethods();
		int res = JM_NOTFOUND;
		
		for( int i=0; i < methods.length; i++ )
		{
			if( methodName.equals( methods[i].getName() ))
			{
				if( !classOnly || Modifier.isStatic(methods[i].getModifiers()))
					res |= Modifier.isStatic(methods[i].getModifiers()) ? JM_STATIC : JM_NONSTATIC;
			}
		}
		
		return res;
	}
	
	/**
	 * Combines the field's type code with its modifier bits, so a public static final int gives
	 * 1|8|16 = 25. A missing field, or an instance field under classOnly, gives JSTYPE_NOTFOUND.
	 */
	static int hasField( Class objClass,String fieldName,boolean classOnly )
	{
		int	type = JSTYPE_NOTFOUND;
		
		try
		{
			Field field = objClass.getField( fieldName );
			if( classOnly && !Modifier.isStatic(field.getModifiers()))
				return JSTYPE_NOTFOUND;
			else
				type = classToJSType( field.getType() );
			
			type |= Modifier.isStatic(field.getModifiers()) ? JSTYPE_STATIC : 0;
			type |= Modifier.isFinal(field.getModifiers())  ? JSTYPE_FINAL  : 0;
			
			return type;
		}
		catch( NoSuchFieldException e )
		{
			return JSTYPE_NOTFOUND;
		}
	}
	
	/**
	 * char counts as a number. Boxed types and String fall through to JSTYPE_JAVAOBJECT. Arrays
	 * are tested first, so they get JSTYPE_JAVAARRAY.
	 */
	static int classToJSType(  Class jClass )
	{
		if( jClass.equals( Byte.TYPE  ) || jClass.equals( Character.TYPE ) || jClass.equals( Short.TYPE ) ||
		    jClass.equals( Integer.TYPE ) || jClass.equals( Long.TYPE ) || jClass.equals( Float.TYPE ) ||
		    jClass.equals( Double.TYPE ) )
		{
			return JSTYPE_NUMBER;
		}
		else if( jClass.equals( Boolean.TYPE ))
		{
			return JSTYPE_BOOLEAN;
		}
		else if( jClass.equals( jsobjectClass  ))
		{
			// netscape.javascript.JSObject class object
			return JSTYPE_OBJECT;
		}
		else if( jClass.isArray() )
		{
			return JSTYPE_JAVAARRAY;
		}
		else
		{
			return JSTYPE_JAVAOBJECT;
		}
	}
	
	/**
	 * Gives a public field's type descriptor, such as "I" for int, or null under the same rules as
	 * hasField.
	 */
	static String getFieldTypeName( Class objClass,String fieldName,boolean classOnly )
	{
		try
		{
			Field field = objClass.getField( fieldName );
			if( !classOnly || Modifier.isStatic(field.getModifiers()) )
			{
				return getTypeSignature( field.getType() );
			}
		}
		catch( NoSuchFieldException e )
		{
		}
		
		return null;  // not a field
	}
	
	/**
	 * Field.getDouble widens the smaller numeric primitives and char. A missing field, a
	 * non-numeric field or a null object for an instance field all give 0.
	 */
	static double getFieldDouble( Class objClass,String fieldName, Object object )
	{
		try
		{
			Field field = objClass.getField( fieldName );
			return field.getDouble( object );
		}
		catch( Exception e )
		{
		}
		
		return 0;  // hope this is a good value as error value
	}
	
	/**
	 * Any field that is not a primitive boolean also ends in false.
	 */
	static boolean getFieldBoolean( Class objClass, String fieldName,Object object )
	{
		try
		{
			Field field = objClass.getField( fieldName );
			return field.getBoolean( object );
		}
		catch( Exception e )
		{
		}
		
		return false;  // hope this is a good value as error value
	}
	
	/**
	 * Field.get boxes primitives, so an int field comes back as an Integer.
	 */
	static Object getFieldObject( Class objClass, String fieldName,Object object )
	{
		try
		{
			Field field = objClass.getField( fieldName );
			return field.get( object );
		}
		catch( Exception e )
		{
		}
		
		return null;  // hope this is a good value as error value
	}
	
	/**
	 * Tests one descriptor, such as "Ljava/lang/String;", against object's runtime class.
	 * Primitive descriptors always give false, because a primitive Class accepts only itself. A
	 * null object or an unresolvable descriptor ends in false through the catch.
	 */
	static boolean isAssignableFrom( String parameterSignature,Object object )
	{
		try
		{
			return getTypeFromSignature( parameterSignature ).isAssignableFrom( object.getClass() );
		}
		catch( Exception e )
		{
			return false;
		}
	}
	
	/**
	 * "Ljava/lang/String;" is loaded as "java.lang.String", and text after the ';' is ignored.
	 * Array descriptors such as "[I" go to Class.forName whole. An unknown first character or an
	 * unloadable class gives null.
	 */
	private static Class getTypeFromSignature( String signature )
	{
		
		try
		{
			switch( signature.charAt(0) )
			{
			case 'B':
				return Byte.TYPE;
			case 'C':
				return Character.TYPE;
			case 'D':
				return Double.TYPE;
			case 'F':
				return Float.TYPE;
			case 'I':
				return Integer.TYPE;
			case 'J':
				return Long.TYPE;
			case 'L':
				{
					String s = signature.replace( '/','.');  
					return Class.forName( s.substring(1,s.indexOf(';')));
				}
			case 'S':
				return Short.TYPE;
			case 'V':
				return Void.TYPE;
			case 'Z':
				return Boolean.TYPE;
			case '[':
				return Class.forName( signature );
				
			}
		}
		catch( ClassNotFoundException e )
		{
		}
		
		return null;
	}
	
	/**
	 * Produces a single-type descriptor: one letter for primitives, "[I" for int[], and
	 * "Ljava/lang/String;" for String.
	 */
	private static String getTypeSignature( Class type )
	{
		if( type.isPrimitive() )
		{
			if( type.equals( Boolean.TYPE ))
				return new String ("Z");
			else if( type.equals( Byte.TYPE ))
				return new String ("B");
			else if( type.equals( Character.TYPE  ))
				return new String ("C");
			else if( type.equals( Double.TYPE  ))
				return new String ("D");
			else if( type.equals( Float.TYPE  ))
				return new String ("F");
			else if( type.equals( Integer.TYPE  ))
				return new String ("I");
			else if( type.equals( Long.TYPE  ))
				return new String ("J");
			else if( type.equals( Short.TYPE  ))
				return new String ("S");
			else if( type.equals( Void.TYPE  ))
				return new String ("V");
			else
				// line will not be reached
				return null;
		}
		else
		{
			if( type.isArray() )
			{
				return type.getName();
			}
			else
			{
				return new StringBuffer ("L").append( type.getName().replace( '.','/' )).append( ";" ).toString();
			}
		}
	}
	
	/**
	 * Uses class and method names only, so opera.InvocationThread with setInvocationResult gives
	 * "native_opera_InvocationThread_setInvocationResult".
	 */
	private static String getJRIStubName(  Class jClass,Method jMethod )
	{
		return new StringBuffer( "native_" ).append(jClass.getName().replace('.','_')).append("_").append( jMethod.getName()).toString();
	}
	
	private static int nativeMethodCount(  Method[] methods )
	{
		int	count = 0;
		for( int i=0; i < methods.length; i++ )
		{
			if( Modifier.isNative(methods[i].getModifiers()) )
				count++;
		}
		
		return count;
	}
	
	/**
	 * Scans declared methods, so non-public natives count and inherited ones do not. For each
	 * native method it stores a pair: the name plus descriptor, then the stub name. With no
	 * natives it returns null rather than an empty array.
	 */
	private static String[] getNativeMethods(  Class objClass )
	{
		Method[] methods = objClass.getDeclaredMethods();
		int count = nativeMethodCount( methods );
		
		if( count > 0 )
		{
			// i walks every method while index advances by two for each native one.
			String[] rc = new String[count*2];
			
			for( int i=0, index=0; i < methods.length; i++ )
			{
				if( Modifier.isNative(methods[i].getModifiers()) )
				{
					String signature = methods[i].getName() + "(";
					Class[] parameterTypes = methods[i].getParameterTypes();
					for( int j=0; j < parameterTypes.length; j++ )
					{
						signature += getTypeSignature( parameterTypes[j] );
					}
					signature += ")";
					signature += getTypeSignature( methods[i].getReturnType() );
					
					rc[index++] = signature;
					rc[index++] = getJRIStubName( objClass,methods[i] );
				}
			}
			
			return rc;
		}
		else
			return null;
	}
	
	/**
	 * A failure, including one thrown inside the constructor, is printed and becomes null.
	 */
	private static Object newObject( Constructor constructor,Object[] args )
	{
		try
		{
			return constructor.newInstance( args );
		}
		catch ( Exception e )
		{
			e.printStackTrace( System.err );
			return null;
		}
	}
	
	/**
	 * Returns true once the thread starts, before the method runs; the outcome reaches resumer
	 * later. false means only that creating or starting the thread threw.
	 */
	private static boolean invoke( Object obj,Method method, Object args[],JSObject resumer )
	{
		
		try
		{
			( new InvocationThread( obj,method, args,resumer )).start();
			return true;
		}
		catch( Exception e )
		{
			e.printStackTrace( System.err );
			return false;
		}
	}
}
