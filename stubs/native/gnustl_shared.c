/*
 * Stand-in for libgnustl_shared.so, the C++ runtime of Android's NDK that the app ships for zyre:
 * an empty shared object, so that SharpenIEF.init's System.loadLibrary("gnustl_shared") finds it.
 * Nothing in the app calls into it.
 */
