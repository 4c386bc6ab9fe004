/*
 * Stand-in for the browser, the host of this bridge, which is not rebuilt here: its native
 * InvocationThread.setInvocationResult. It hands the call's result, the value or the exception,
 * to the waiting script by calling resumer.call( "resume",new Object[]{ result } ).
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_opera_InvocationThread_setInvocationResult( JNIEnv *env,jobject thread,jobject result,jobject resumer )
{
	jclass jsobject = (*env)->FindClass( env,"netscape/javascript/JSObject" );
	jmethodID call = (*env)->GetMethodID( env,jsobject,"call","(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;" );
	jobjectArray args = (*env)->NewObjectArray( env,1,(*env)->FindClass( env,"java/lang/Object" ),result );
	
	(*env)->CallObjectMethod( env,resumer,call,(*env)->NewStringUTF( env,"resume" ),args );
}
