/*
 * Declares an empty public class with no fields or methods.
 */
package com.obnomex.util;

public class OLDHttpHelper {
}
