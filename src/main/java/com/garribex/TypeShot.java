/*
 * Four constants for the kinds of shot that Shot stores as its type.
 */
package com.garribex;

public enum TypeShot {
    CSA,
    CSB,
    STD,
    EOC
}
