/*
 * Stand-in for libzyrejni.so, zyre's JNI binding: an empty shared object, so that SharpenIEF.init's
 * System.loadLibrary("zyrejni") finds it. The Java stand-in stubs/java/org/zeromq/zyre/Zyre.java
 * declares no native methods.
 */
