/*
 * Four constants named after speed values, each prefixed with an underscore because a Java
 * identifier cannot begin with a digit.
 */
package com.garribex;

public enum COMSpeed {
    _9600,
    _19200,
    _38400,
    _57600
}
