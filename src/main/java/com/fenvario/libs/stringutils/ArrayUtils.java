package com.fenvario.libs.stringutils;

/**
 * Array helpers of the library: commons-lang3's ArrayUtils, under the package the project imports.
 */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {

}
