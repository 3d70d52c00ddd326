/*
 * Stand-in for czmq's Java binding of zcert (no registry serves it here): only what Zcertstore
 * uses, the native certificate pointer.
 */
package org.zeromq.czmq;

public class Zcert {
    //  This is the pointer to this Zcert inside the JNI native library
    public long self;

    public Zcert(long self) {
        this.self = self;
    }
}
