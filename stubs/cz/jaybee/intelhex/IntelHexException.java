/*
 * Stand-in for the Intel HEX parser library cz.jaybee.intelhex, which no registry serves: only
 * the members that FXMLDocumentController calls.
 */
package cz.jaybee.intelhex;

/**
 * A record of the HEX file is malformed.
 */
public class IntelHexException extends Exception {

    public IntelHexException(String message) {
        super(message);
    }
}
