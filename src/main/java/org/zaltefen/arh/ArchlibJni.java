/*
 * Loads the archlib-jni native library when the class is first initialized and declares its native
 * entry points, including buffer allocation and release.
 */
package org.zaltefen.arh;

import java.nio.ByteBuffer;

public class ArchlibJni
{

    static
    {
        System.loadLibrary("archlib-jni");
    }

    public native String stringFromJNI();

    public native String unimplementedStringFromJNI();

    public native ByteBuffer allocNative(long size);

    public native void freeNative(ByteBuffer buffer);

}
