package org.zeromq.czmq;

/**
 * The Zcertstore class wraps a native certificate store created
 * from a location.
 */

public class Zcertstore implements AutoCloseable {
    /**
     * Loads the czmqjni native library
     */
    static {
        try {
            System.loadLibrary("czmqjni");
        } catch (Exception e) {
            // If loading throws an Exception, the whole process exits, because no native call in
            // this class can work without the library.
            System.exit(-1);
        }
    }

    //  This is the pointer to this Zcertstore inside the JNI native library
    public long self;

    /**
     * Creates a Zcertstore instance
     * @param location          store location
     */
    public Zcertstore(String location) {
        self = __new(location);
    }

    /**
     * Wraps an existing native pointer
     * @param self      instance pointer in JNI
     */
    public Zcertstore(long self) {
        this.self = self;
    }

    /**
     * Destroys the native certificate store
     */
    @Override
    public void close() {
        // self is zeroed after destroy so the stale pointer is not kept. Any other method called
        // after close() passes 0 to native code.
        __destroy(self);
        self = 0;
    }

    /**
     * Look up certificate by public key
     * @param publicKey         public key to look up
     * @return returns an Zcert instance
     */
    public Zcert lookup(String publicKey) {
        // The returned Zcert wraps the native pointer as-is. When nothing matches, that pointer
        // may be 0.
        return new Zcert(__lookup(self, publicKey));
    }

    /**
     * Insert certificate into certificate store
     * @param certP         certificate to insert
     */
    public void insert(Zcert certP) {
        // Only the certificate's native pointer is passed. certP must not be null.
        __insert(self, certP.self);
    }

    /**
     * Print out the contents of the certificate store
     */
    public void print() {
        __print(self);
    }

    /**
     * running a unit test function.
     * @param verbose
     */
    public static void test(boolean verbose) {
        __test(verbose);
    }
    //==================================================================================================
    //  Native functions
    //==================================================================================================

    /**
     * destroy a certificate store
     * @param self
     */
    static native void __destroy(long self);

    /**
     * insert certificate into certificate store
     * @param self
     * @param certPAddress
     */
    static native void __insert(long self, long certPAddress);

    /**
     * Look up certificate by public key.
     * @param self
     * @param publicKey
     */
    static native long __lookup(long self, String publicKey);

    /**
     * Create new store
     * @param location
     */
    static native long __new(String location);

    /**
     * print out the contents of the certificate store.
     * @param self
     */
    static native void __print(long self);

    /**
     * Self test of this class.
     * @param verbose
     */
    static native void __test(boolean verbose);
}
