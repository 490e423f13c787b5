// Stand-in for the com.chilkatsoft library, written for this project from its calls; not the original.
// Pure Java: there is no native library behind it.
package com.chilkatsoft;

/**
 * Native loader. The stand-in needs no native code, so load() does nothing.
 */
public class chilkatJNI {
	public static void load() {
		// Nothing to load: every class of this stand-in is plain Java.
	}
}
