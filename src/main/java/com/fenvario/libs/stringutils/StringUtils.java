package com.fenvario.libs.stringutils;

/**
 * String helpers of the library: commons-lang3's StringUtils, under the package the project imports.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

}
