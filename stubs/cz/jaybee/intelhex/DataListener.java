/*
 * Stand-in for the Intel HEX parser library cz.jaybee.intelhex, which no registry serves: only
 * the members that FXMLDocumentController calls.
 */
package cz.jaybee.intelhex;

/**
 * Receives what Parser reads: each data record at its full address, then the end of file.
 */
public interface DataListener {

    void data(long address, byte[] data);

    void eof();
}
