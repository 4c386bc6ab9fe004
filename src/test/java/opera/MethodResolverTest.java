/*
 * Checks MethodResolver against fixed expectations: choosing a member descriptor from argument
 * letters, overload and field kind bits, field reads with their failure values, descriptor
 * assignability, native stub names, construction, and invocation that is completed later.
 * Browser.entry finds a declared method by name and invokes it with a null receiver, so each entry
 * reached this way must be static. The invoke check blocks on a Browser.Resumer until its call
 * method receives the result or the exception.
 */
package opera;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import netscape.javascript.JSObject;

/**
 * One test for each of jobs 1 to 9, then the rules they rest on. The private entries are reached by
 * reflection through the browser's stand-in, as the browser reaches them through JNI.
 */
class MethodResolverTest
{
	/**
	 * Supplies one member of each kind the checks need: static object, array and JSObject fields,
	 * an instance boolean, a two-argument constructor, an array-taking instance method and a
	 * static native method.
	 */
	public static class Fixture
	{
		public static String	name = "fix";
		public static int		numbers[] = { 1,2 };
		public static JSObject	window;
		public boolean			flag = true;
		
		public Fixture( int n,String s )
		{
		}
		
		public void take( String[] a )
		{
		}
		
		/**
		 * The only native member here, so getNativeMethods on Fixture is expected to give exactly
		 * one pair.
		 */
		public static native void ping( int n,String s );
	}
	
	@Test
	void findMethodGivesTheDescriptorOfTheMemberThatFits()
	{
		// Letters "ns" fit (int,String), and for a constructor the expected descriptor is the same
		// whether the last argument is false or true.
		assertEquals( "(ILjava/lang/String;)V",MethodResolver.findMethod( Fixture.class,"<init>","ns",false ));
		assertEquals( "(ILjava/lang/String;)V",MethodResolver.findMethod( Fixture.class,"<init>","ns",true ));
		assertEquals( "(Ljava/lang/String;)I",MethodResolver.findMethod( Integer.class,"parseInt","s",true ));
		// An array parameter is expected in dotted form, as Class.getName gives for arrays, unlike
		// the slashed form elsewhere.
		assertEquals( "([Ljava.lang.String;)V",MethodResolver.findMethod( Fixture.class,"take","a",false ));
		// take is an instance method, so a lookup with true misses it.
		assertNull( MethodResolver.findMethod( Fixture.class,"take","a",true ));
		assertNull( MethodResolver.findMethod( Fixture.class,"take","s",false ));
		// One letter against two parameters does not fit.
		assertNull( MethodResolver.findMethod( Fixture.class,"<init>","n",false ));
		assertNull( MethodResolver.findMethod( Integer.class,"nope","",false ));
	}
	
	@Test
	void hasMethodSetsABitForEachKindOfOverload()
	{
		assertEquals( MethodResolver.JM_STATIC,MethodResolver.hasMethod( Integer.class,"parseInt",false ));
		assertEquals( MethodResolver.JM_NONSTATIC,MethodResolver.hasMethod( Integer.class,"intValue",false ));
		// Integer has both static and instance toString overloads, so both bits are set; with true
		// only the static bit remains.
		assertEquals( MethodResolver.JM_STATIC | MethodResolver.JM_NONSTATIC,MethodResolver.hasMethod( Integer.class,"toString",false ));
		assertEquals( MethodResolver.JM_STATIC,MethodResolver.hasMethod( Integer.class,"toString",true ));
		assertEquals( MethodResolver.JM_NOTFOUND,MethodResolver.hasMethod( Integer.class,"nope",false ));
	}
	
	@Test
	void hasFieldGivesTheKindWithStaticAndFinalBits()
	{
		assertEquals( 25,MethodResolver.hasField( Integer.class,"MAX_VALUE",true ));
		assertEquals( 25,MethodResolver.hasField( Character.class,"MAX_VALUE",true ));
		assertEquals( MethodResolver.JSTYPE_BOOLEAN,MethodResolver.hasField( Fixture.class,"flag",false ));
		assertEquals( MethodResolver.JSTYPE_NOTFOUND,MethodResolver.hasField( Fixture.class,"flag",true ));
		assertEquals( MethodResolver.JSTYPE_OBJECT | 8,MethodResolver.hasField( Fixture.class,"window",true ));
		assertEquals( MethodResolver.JSTYPE_JAVAARRAY | 8,MethodResolver.hasField( Fixture.class,"numbers",true ));
		// A String field counts as a Java object.
		assertEquals( MethodResolver.JSTYPE_JAVAOBJECT | 8,MethodResolver.hasField( Fixture.class,"name",true ));
		assertEquals( MethodResolver.JSTYPE_JAVAOBJECT | 24,MethodResolver.hasField( Boolean.class,"TRUE",true ));
		assertEquals( MethodResolver.JSTYPE_NOTFOUND,MethodResolver.hasField( Fixture.class,"nope",false ));
	}
	
	@Test
	void getFieldTypeNameGivesTheFieldsDescriptor()
	{
		assertEquals( "I",MethodResolver.getFieldTypeName( Integer.class,"MAX_VALUE",true ));
		assertEquals( "Ljava/lang/String;",MethodResolver.getFieldTypeName( Fixture.class,"name",true ));
		assertNull( MethodResolver.getFieldTypeName( Fixture.class,"flag",true ));
		assertNull( MethodResolver.getFieldTypeName( Fixture.class,"nope",false ));
	}
	
	@Test
	void getFieldReadsTheValueOrGivesTheFailureValue()
	{
		Fixture fixture = new Fixture( 1,"a" );
		assertEquals( Integer.MAX_VALUE,MethodResolver.getFieldDouble( Integer.class,"MAX_VALUE",null ));
		assertTrue( MethodResolver.getFieldBoolean( Fixture.class,"flag",fixture ));
		assertEquals( "fix",MethodResolver.getFieldObject( Fixture.class,"name",null ));
		// Reading a boolean field as a double gives the failure value 0.
		assertEquals( 0,MethodResolver.getFieldDouble( Fixture.class,"flag",fixture ));
		// An instance field read with a null object gives false rather than throwing.
		assertFalse( MethodResolver.getFieldBoolean( Fixture.class,"flag",null ));
		assertNull( MethodResolver.getFieldObject( Fixture.class,"nope",null ));
	}
	
	@Test
	void isAssignableFromChecksTheObjectAgainstTheDescriptor()
	{
		assertTrue( MethodResolver.isAssignableFrom( "Ljava/lang/CharSequence;","x" ));
		assertFalse( MethodResolver.isAssignableFrom( "Ljava/lang/Integer;","x" ));
		assertTrue( MethodResolver.isAssignableFrom( "[Ljava.lang.String;",new String[0] ));
		// An autoboxed Integer does not satisfy the primitive descriptor "I".
		assertFalse( MethodResolver.isAssignableFrom( "I",1 ));
		// Null is refused even for Object.
		assertFalse( MethodResolver.isAssignableFrom( "Ljava/lang/Object;",null ));
		// An unknown class, an unknown letter and an empty descriptor all give false instead of
		// throwing.
		assertFalse( MethodResolver.isAssignableFrom( "Lno/Such;","x" ));
		assertFalse( MethodResolver.isAssignableFrom( "Q","x" ));
		assertFalse( MethodResolver.isAssignableFrom( "","x" ));
	}
	
	@Test
	void getNativeMethodsPairsEachDescriptorWithItsStubName() throws Exception
	{
		// The stub name is "native_", the binary class name with dots as underscores and $ kept,
		// "_" and the method name.
		assertArrayEquals( new String[]{ "ping(ILjava/lang/String;)V","native_opera_MethodResolverTest$Fixture_ping" },
			(String[])Browser.entry( "getNativeMethods",Fixture.class ));
		// A class with no native methods gives null, not an empty array.
		assertNull( Browser.entry( "getNativeMethods",MethodResolver.class ));
	}
	
	@Test
	void newObjectConstructsOrGivesNull() throws Exception
	{
		assertEquals( 42,Browser.entry( "newObject",Integer.class.getConstructor( String.class ),new Object[]{ "42" } ));
		// A constructor that throws gives null.
		assertNull( Browser.entry( "newObject",Integer.class.getConstructor( String.class ),new Object[]{ "x" } ));
	}
	
	@Test
	@Timeout( 10 )
	void invokeHandsTheResultOrTheExceptionToTheResumer() throws Exception
	{
		System.loadLibrary( "browser" );
		Browser.Resumer resumer = new Browser.Resumer();
		// true only says the call was started; the value reaches resumer.call later, and the
		// timeout stops await from hanging if it never does.
		assertEquals( true,Browser.entry( "invoke",null,Math.class.getMethod( "max",int.class,int.class ),new Object[]{ 3,4 },resumer ));
		assertEquals( 4,resumer.await() );
		
		Browser.Resumer failed = new Browser.Resumer();
		Browser.entry( "invoke",null,Integer.class.getMethod( "parseInt",String.class ),new Object[]{ "x" },failed );
		// A thrown exception arrives wrapped in InvocationTargetException.
		assertInstanceOf( NumberFormatException.class,((InvocationTargetException)failed.await()).getCause() );
	}
	
	@Test
	void isApplicableAcceptsLettersByParameterKind()
	{
		String all = "abcjnosuz";
		// Each row lists parameter types and the letters a one-parameter list of that type must
		// accept; every other letter of all must be refused, so Double.class takes only j, n and
		// o, and void takes none.
		Object[][] rules = {
			{ new Class[]{ Boolean.TYPE,Object.class,String.class },all },
			{ new Class[]{ Byte.TYPE,Character.TYPE,Double.TYPE,Float.TYPE,Integer.TYPE,Long.TYPE,Short.TYPE },"abjnosuz" },
			{ new Class[]{ JSObject.class },"acjoz" },
			{ new Class[]{ Class.class },"co" },
			{ new Class[]{ Double.class },"jno" },
			{ new Class[]{ Boolean.class },"z" },
			{ new Class[]{ Integer.class,int[].class },"ajz" },
			{ new Class[]{ Void.TYPE },"" },
		};
		for( Object[] rule : rules )
		{
			for( Class type : (Class[])rule[0] )
			{
				for( char letter : all.toCharArray() )
				{
					assertEquals( ((String)rule[1]).indexOf( letter ) >= 0,
						MethodResolver.isApplicable( new Class[]{ type },String.valueOf( letter )),type + " " + letter );
				}
			}
		}
		// Empty parameters fit empty letters; a count mismatch either way fails.
		assertTrue( MethodResolver.isApplicable( new Class[0],"" ));
		assertFalse( MethodResolver.isApplicable( new Class[]{ Integer.TYPE },"nn" ));
		assertFalse( MethodResolver.isApplicable( new Class[]{ Integer.TYPE,Integer.TYPE },"n" ));
	}
	
	@Test
	void descriptorsRoundTripAndSkipNullParameters() throws Exception
	{
		Class[] types = { Boolean.TYPE,Byte.TYPE,Character.TYPE,Double.TYPE,Float.TYPE,Integer.TYPE,Long.TYPE,Short.TYPE,Void.TYPE,
			int[].class,String[].class,String.class };
		for( Class type : types )
			assertEquals( type,Browser.entry( "getTypeFromSignature",Browser.entry( "getTypeSignature",type )));
		// Null parameter entries are dropped, so (int, null, long[]) returning boolean gives
		// (I[J)Z, and a null return type gives V.
		assertEquals( "(I[J)Z",MethodResolver.makeSignature( Boolean.TYPE,new Class[]{ Integer.TYPE,null,long[].class } ));
		assertEquals( "()V",MethodResolver.makeSignature( null,new Class[0] ));
	}
}
