/*
 * Stand-in for libzyre.so: an empty shared object, so that SharpenIEF.init's
 * System.loadLibrary("zyre") finds it. Discovery and messaging are done by the Java stand-in
 * stubs/java/org/zeromq/zyre/Zyre.java, which needs no native code.
 */
