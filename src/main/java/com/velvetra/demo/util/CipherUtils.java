/*
 * Declares an empty utility class with no fields or methods.
 */
package com.velvetra.demo.util;

public class CipherUtils {
}
