/*
 * Stand-in for the Intel HEX parser library cz.jaybee.intelhex, which no registry serves: only
 * the members that FXMLDocumentController calls.
 */
package cz.jaybee.intelhex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads Intel HEX records line by line. Data records go to the listener at their full address,
 * with extended segment (02) and extended linear (04) address records applied; the end-of-file
 * record (01) goes to eof() and ends the parse. Start address records (03, 05) are skipped.
 */
public class Parser {

    private final BufferedReader reader;
    private DataListener dataListener;

    public Parser(InputStream is) {
        reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.US_ASCII));
    }

    public void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    public void parse() throws IntelHexException, IOException {
        long base = 0;
        String line;
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            byte[] record = decode(line, lineNumber);
            int length = record[0] & 0xff;
            int address = ((record[1] & 0xff) << 8) | (record[2] & 0xff);
            int type = record[3] & 0xff;
            byte[] data = new byte[length];
            System.arraycopy(record, 4, data, 0, length);
            switch (type) {
                case 0:
                    if (dataListener != null) {
                        dataListener.data(base + address, data);
                    }
                    break;
                case 1:
                    if (dataListener != null) {
                        dataListener.eof();
                    }
                    return;
                case 2:
                    base = (long) (((data[0] & 0xff) << 8) | (data[1] & 0xff)) << 4;
                    break;
                case 4:
                    base = (long) (((data[0] & 0xff) << 8) | (data[1] & 0xff)) << 16;
                    break;
                case 3:
                case 5:
                    break;
                default:
                    throw new IntelHexException("Unknown record type " + type + " on line " + lineNumber);
            }
        }
    }

    /**
     * The bytes of one ":LLAAAATT...CC" line, checked against its length field and checksum.
     */
    private static byte[] decode(String line, int lineNumber) throws IntelHexException {
        if (line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0) {
            throw new IntelHexException("Malformed record on line " + lineNumber);
        }
        byte[] record = new byte[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < record.length; i++) {
            int hi = Character.digit(line.charAt(1 + 2 * i), 16);
            int lo = Character.digit(line.charAt(2 + 2 * i), 16);
            if (hi < 0 || lo < 0) {
                throw new IntelHexException("Bad hex digit on line " + lineNumber);
            }
            record[i] = (byte) (hi << 4 | lo);
            sum += record[i];
        }
        int type = record[3] & 0xff;
        if (record.length != (record[0] & 0xff) + 5 || ((type == 2 || type == 4) && record[0] != 2)) {
            throw new IntelHexException("Wrong record length on line " + lineNumber);
        }
        if ((sum & 0xff) != 0) {
            throw new IntelHexException("Checksum error on line " + lineNumber);
        }
        return record;
    }
}
