/*
 * Runs a JavaFX screen that talks to a serial-attached device in three ways: it flashes firmware
 * from an Intel HEX file, reads the device's survey memory into sections of shots, and exports
 * those sections to an XLSX workbook plus a .dmp byte dump that can be reloaded later. listDevices
 * must have chosen comPort before any serial action runs. onUpdate fills pfmBuffer from the HEX
 * parser, and the parser's end-of-file callback flips startProg, whose listener streams the image
 * from a background thread and flips it back when done. Both the read path and the dump-load path
 * fill transferBuffer and parse it with the same record walk, then feed sections to exportXLS.
 */
package com.garribex;

import com.fazecast.jSerialComm.SerialPort;

import cz.jaybee.intelhex.DataListener;
import cz.jaybee.intelhex.IntelHexException;
import cz.jaybee.intelhex.Parser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FXMLDocumentController implements Initializable {

    public static Thread thread;

    public int numberOfDevices = 0;
    public int result;
    int[] Bx;
    int[] By;
    int[] Bz;

    double magneticFieldB;
    int CALIBRATIONMEASURES = 6;
    int START_MEMORY_LOCATION = 800;
    int ADDRESS_DATETIME = 80;

    @FXML
    private Label messageLabel;
    @FXML
    private TextArea readTextArea;
    @FXML
    private ListView listSection;
    @FXML
    private ComboBox unitComboBox;
    @FXML
    private ProgressIndicator progressIndicator;
    @FXML
    private Button updateButton;
    @FXML
    private Button readButton;
    @FXML
    private Button refreshButton;
    @FXML
    private ChoiceBox speedChoiceBox;

    private long handle;

    /**
     * Holds the sections parsed by the last read or dump load; exportXLS walks it, and each read
     * or load clears it first.
     */
    SectionList sections = new SectionList();

    /**
     * Chosen by listDevices and used by every serial action; it stays null when no port has ever
     * matched, so update and read depend on a successful detection.
     */
    SerialPort comPort;
    /**
     * Shared byte store: waitAnswer() and onDMPLoad fill it, and readByteFromEEProm and
     * readIntFromEEProm index into it by absolute position.
     */
    ArrayList<Byte> transferBuffer = new ArrayList<>();

    /**
     * Bound both ways to messageLabel in initialize, so it must only be set on the FX thread; the
     * flashing thread goes through Platform.runLater for that reason.
     */
    private final StringProperty message = new SimpleStringProperty("");

    public String getMessage() {
        return message.get();
    }

    public void setMessage(String value) {
        message.set(value);
    }

    public StringProperty messageProperty() {
        return message;
    }

    private boolean hasInitialized = false;
    /**
     * Handoff flag for flashing: it goes true from the HEX parser's end-of-file callback and
     * starts the flashing thread, then goes false from that thread, through runLater, to restore
     * the UI.
     */
    private final BooleanProperty startProg = new SimpleBooleanProperty(false);

    public boolean isStartProg() {
        return startProg.get();
    }

    public void setStartProg(boolean value) {
        startProg.set(value);
    }

    public BooleanProperty startProgProperty() {
        return startProg;
    }

    /**
     * Copy of the current block address for the progress lambdas, since a lambda cannot capture
     * the loop variable i; the FX thread reads it when the lambda runs, not when it is queued.
     */
    int addressProg;

    /**
     * The listener runs only on a change, so the false branch fires only after a true-to-false
     * change, not at startup when the value is already false.
     */
    public ChangeListener onStartProgChanged() {
        return (observable, oldValue, newValue) -> {

            if ((Boolean) newValue) {
                progressIndicator.setVisible(true);
                setMessage("ERASING");
                // Program the flash in a background thread
                Runnable launchProg = () -> {
                    // answer starts at 0, which differs from COMMAND_SUCCESS, so the first frame
                    // is always sent at least once.
                    int answer = 0;
                    // Written again after parsing, so the image's final byte is 0x55 even if the
                    // HEX data wrote that address.
                    pfmBuffer[131071] = 0x55;
                    // Resends the same start frame until the reply's status byte equals
                    // COMMAND_SUCCESS, with no retry limit; a failed wait leaves answer unchanged,
                    // so the loop simply tries again.
                    while (answer != COMMAND_SUCCESS) {
                        byte bufferc[] = new byte[140];
                        // Frame layout: byte 0 is AUTOBAUD, byte 1 is 3, bytes 4 and 5 are 0x55
                        // and 0xaa, and bytes 6 to 8 carry ADDRESS_MAINAPP from low to high byte
                        // (0x800 gives 0x00, 0x08, 0x00). Only the first 10 bytes of the array are
                        // sent.
                        bufferc[0] = (byte) AUTOBAUD;
                        bufferc[1] = 3;
                        bufferc[2] = 0x00;
                        bufferc[3] = 0x00;
                        bufferc[4] = 0x55;
                        bufferc[5] = (byte) 0xaa;
                        //send the Entry addr in Flash
                        bufferc[6] = (byte) (ADDRESS_MAINAPP & 0x000000ff);
                        bufferc[7] = (byte) ((ADDRESS_MAINAPP & 0x0000ff00) >> 8);
                        bufferc[8] = (byte) ((ADDRESS_MAINAPP & 0x00ff0000) >> 16);
                        bufferc[9] = 0x00;
                        comPort.writeBytes(bufferc, 10);
                        try {
                            // One-second pause before the status reply is collected.
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        try {
                            // waitAnswer(11) returns the eleventh reply byte, or
                            // ERROR_NOTVALIDATED if fewer than 11 bytes arrived before the idle
                            // timeout.
                            answer = waitAnswer(11);
                        } catch (Exception e) {

                        }
                        if (answer != COMMAND_SUCCESS) {
                            Platform.runLater(() -> {
                                setMessage("-----\n");
                            });
                        }
                    }
                    // Walks the image in 128-byte blocks from ADDRESS_MAINAPP up to the 0x20000
                    // end of pfmBuffer, which is 129024 bytes or 1008 blocks; the last block,
                    // 0x1FF80 to 0x1FFFF, carries the byte forced to 0x55.
                    for (int i = ADDRESS_MAINAPP; i < 131072; i += 128) {
                        int total = 0;
                        for (int dec = 0; dec < 128; dec++) {
                            total += pfmBuffer[i + dec];
                        }
                        if (total < 0xff * 0x80) {
                            answer = 0;
                            while (answer != COMMAND_SUCCESS) {
                                byte bufferc[] = new byte[140];
                                bufferc[0] = (byte) AUTOBAUD;
                                // Data frame: byte 1 is 2, bytes 2 and 3 hold 0x80 and 0x00, and
                                // the same 0xaa55 marker and three-byte address follow as in the
                                // start frame.
                                bufferc[1] = 2;
                                bufferc[2] = (byte) 0x80;
                                bufferc[3] = 0x00;
                                bufferc[4] = 0x55;
                                bufferc[5] = (byte) 0xaa;
                                // The block address is sent from low to high byte; for i = 0x10800
                                // the bytes are 0x00, 0x08, 0x01.
                                bufferc[6] = (byte) (i & 0x000000ff);
                                bufferc[7] = (byte) ((i & 0x0000ff00) >> 8);
                                bufferc[8] = (byte) ((i & 0x00ff0000) >> 16);
                                bufferc[9] = 0x00;
                                // The 128 image bytes follow the 10-byte header at offsets 10 to
                                // 137, so 138 bytes are written.
                                for (int dec = 0; dec < 128; dec++) {
                                    bufferc[dec + 10] = pfmBuffer[i + dec];
                                }
                                comPort.writeBytes(bufferc, 138);
                                addressProg = i;
                                Platform.runLater(() -> {
                                    setMessage("PROG:" + Integer.toHexString(addressProg) + " bytes");
                                    // Progress is measured against the 129024 bytes from
                                    // ADDRESS_MAINAPP to 0x20000; at address 0x10800 it is 65536 /
                                    // 129024, about 0.51.
                                    progressIndicator.setProgress((addressProg - ADDRESS_MAINAPP) / (double) (129024));
                                });
                                try {
                                    // Short pause per block before polling for its status reply; a
                                    // block whose reply is not COMMAND_SUCCESS is sent again.
                                    Thread.sleep(10);
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                try {
                                    answer = waitAnswer(11);
                                } catch (Exception e) {

                                }
                                if (answer != COMMAND_SUCCESS) {
                                    Platform.runLater(() -> {
                                        setMessage("-----");
                                    });
                                }
                            }
                        }

                    }
                    // Closing frame: AUTOBAUD, then 9, then zeros. Its reply is waited for but not
                    // checked, and the port is closed afterwards.
                    byte bufferb[] = new byte[140];
                    bufferb[0] = (byte) AUTOBAUD;
                    bufferb[1] = 9;
                    bufferb[2] = 0x00;
                    bufferb[3] = 0x00;
                    bufferb[4] = 0x00;
                    bufferb[5] = 0x00;
                    bufferb[6] = 0x00;
                    bufferb[7] = 0x00;
                    bufferb[8] = 0x00;
                    bufferb[9] = 0x00;
                    comPort.writeBytes(bufferb, 10);
                    try {
                        waitAnswer(9);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    comPort.closePort();
                    Platform.runLater(() -> {
                        // Returning the flag to false on the FX thread triggers the listener's
                        // else branch, which restores the UI.
                        setStartProg(false);
                    });
                };
                Thread t = new Thread(launchProg);
                t.start();

            } else {
                // Re-enables the three buttons that onUpdate disabled and closes the HEX stream
                // that onUpdate opened.
                Platform.runLater(() -> {
                    progressIndicator.setVisible(false);
                    setMessage("DONE !");
                    updateButton.setDisable(false);
                    refreshButton.setDisable(false);
                    readButton.setDisable(false);
                    try {
                        updateInputStream.close();
                    } catch (IOException ex) {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });

            }
        };
    }

    /**
     * Preferences key for the chosen unit system, read in initialize and written in onUpdate's
     * sibling onUnitAction.
     */
    private static final String UNIT_TYPE = "uint_type";

    String unitType;
    @FXML
    private Accordion actionAccordion;
    /**
     * Firmware image of 0x20000 bytes, indexed directly by flash address; onUpdate presets every
     * byte to 0xff, the HEX parser overwrites the addresses it gets, and the flashing thread sends
     * it from ADDRESS_MAINAPP upward.
     */
    byte[] pfmBuffer = new byte[0x20000];
    int highestAddress = 0;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // The listener has to be registered before any update can set startProg, or flashing would
        // never start.
        startProgProperty().addListener(onStartProgChanged());
        messageProperty().bindBidirectional(messageLabel.textProperty());
        // getImplementationVersion reads the jar manifest and gives null when there is none, in
        // which case the label shows "vnull".
        versionLabel.setText("v" + this.getClass().getPackage().getImplementationVersion());
        //Unit type ComboBox

        unitComboBox.getItems().add("Metric");
        unitComboBox.getItems().add("Imperial");
        // Both the unit and the baud rate are stored under the user preference node of
        // MnemoBridge's package, with "Metric" and "9600" as defaults.
        Preferences prefs = Preferences.userNodeForPackage(MnemoBridge.class);
        unitType = prefs.get(UNIT_TYPE, "Metric");
        unitComboBox.getSelectionModel().select(unitType);
        // Set after the stored unit is selected, so the selection above cannot write the
        // preference back through onUnitAction.
        hasInitialized = true;

        //List devices
        listDevices();
        // Each COMSpeed constant name, with underscores removed, becomes a choice; onUpdate and
        // onReadEEProm parse the chosen text with Integer.parseInt, so each resulting name must be
        // a plain number.
        Arrays.asList(COMSpeed.values()).stream()
                .forEach((v) -> {
                    speedChoiceBox.getItems().add(v.toString().replace("_", ""));
                });
        speedChoiceBox.getSelectionModel().select(prefs.get(COMSPEED, "9600"));
    }

    private static final String COMSPEED = "com_speed";

    /**
     * Stores the chosen speed text; it is called only after the port has been opened with that
     * speed.
     */
    void setSpeedinPref() {
        Preferences prefs = Preferences.userNodeForPackage(MnemoBridge.class);
        prefs.put(COMSPEED, speedChoiceBox.getSelectionModel().getSelectedItem().toString());
    }

    /**
     * Disables the action accordion first and enables it only when a port matches, so the actions
     * stay unavailable with no device.
     */
    public void listDevices() {
        setMessage("NOT CONNECTED");
        actionAccordion.setDisable(true);
        SerialPort[] ports = SerialPort.getCommPorts();
        if (ports.length == 0) {
            actionAccordion.setDisable(true);
        } else {
            for (SerialPort p : ports) {
                // A port matches on any of three descriptive-name fragments or one system-name
                // fragment.
                if (p.getDescriptivePortName().contains("USB Serial Port")
                        || p.getDescriptivePortName().contains("MNemo")
                        || p.getDescriptivePortName().contains("MCP2221")
                        || p.getSystemPortName().contains("tty.usbmodem")) {
                    // The loop does not stop at the first match, so with several matching ports
                    // the last one listed wins.
                    comPort = p;
                    setMessage("CONNECTED");
                    actionAccordion.setDisable(false);
                }
            }
        }
    }

    /**
     * The value the eleventh reply byte must have for a start or data frame to count as accepted.
     */
    int COMMAND_SUCCESS = 1;
    /**
     * Returned by waitAnswer(int) when a reply is shorter than 11 bytes, which makes the flashing
     * loops resend.
     */
    int ERROR_NOTVALIDATED = 0xfd;
    int AUTOBAUD = 0x55;
    int ADDRESS_MAINAPP = 0x800;

    /**
     * Opened by onUpdate and closed in one of two places: the parse-failure path, or the done
     * branch of the startProg listener.
     */
    InputStream updateInputStream;

    /**
     * Runs on the FX thread: two confirmations, a HEX file choice, a wake-up frame, then a
     * synchronous parse whose end-of-file callback starts the background flashing.
     */
    @FXML
    void onUpdate() throws FileNotFoundException, IntelHexException, IOException, InterruptedException {
        Alert alert = new Alert(Alert.AlertType.WARNING, "If improperly handled, a firmware update can render your device irresponsive and will require a chipset reflashing.", ButtonType.OK, ButtonType.CANCEL);
        if (alert.showAndWait()
                .filter(response -> response == ButtonType.OK)
                .isPresent()) {
// erase everything         
            for (int i = 0; i < 0x20000; i++) {
                // Presets the whole image to 0xff, so addresses the HEX file does not cover are
                // sent as 0xff.
                pfmBuffer[i] = (byte) 0xff;
            }
            pfmBuffer[0x1ffff] = 0x55;

            FileChooser fileChooser = new FileChooser();

            fileChooser.setTitle("Open HEX File");
            fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("HEX Files", "*.hex"));
            File selectedFile = fileChooser.showOpenDialog(null);
            if (selectedFile != null) {
                //Put MNemo in Program mode
                Alert alertinfo = new Alert(Alert.AlertType.INFORMATION, "Select >Options->Settings->UPDATE< on the MNemo, wait until the screen goes off and then press OK.", ButtonType.OK, ButtonType.CANCEL);
                if (alertinfo.showAndWait()
                        .filter(response -> response == ButtonType.OK)
                        .isPresent()) {

                    // The buttons stay disabled until the flashing thread finishes or the parse
                    // fails.
                    updateButton.setDisable(true);
                    refreshButton.setDisable(true);
                    readButton.setDisable(true);
// send everything
                    updateInputStream = new FileInputStream(selectedFile.getAbsoluteFile());
                    Parser ihp = new Parser(updateInputStream);
                    // The parser reports data records here and calls eof at the end of the file;
                    // data records are only copied into pfmBuffer, and the device is not contacted
                    // until eof.
                    ihp.setDataListener(new DataListener() {
                        @Override
                        public void data(long address, byte[] data) {
                            for (int i = 0; i < data.length; i++) {
                                // Bytes at or above 0x20000 are dropped, so the (int) cast and the
                                // array index stay inside pfmBuffer.
                                if ((address + i) < 0x20000) {
                                    pfmBuffer[(int) address + i] = data[i];
                                }
                            }
                        }

                        @Override
                        public void eof() {
                            // This is the only place that starts flashing.
                            setStartProg(true);
                        }
                    });
                    comPort.openPort();
                    // The port is opened at the chosen speed before the wake-up frame; the speed
                    // is saved only after opening succeeds without throwing.
                    comPort.setBaudRate(Integer.parseInt(speedChoiceBox.getSelectionModel().getSelectedItem().toString()));
                    setSpeedinPref();
                    byte buffer[] = new byte[140];
                    buffer[0] = (byte) AUTOBAUD;
                    buffer[1] = 0x00;
                    buffer[2] = 0x00;
                    buffer[3] = 0x00;
                    buffer[4] = 0x00;
                    buffer[5] = 0x00;
                    buffer[6] = 0x00;
                    buffer[7] = 0x00;
                    buffer[8] = 0x00;
                    buffer[9] = 0x00;
                    // Sends 9 bytes, AUTOBAUD followed by eight zeros, and then waits for up to 25
                    // reply bytes. The result is ignored, and the wait blocks the FX thread until
                    // the reply or the idle timeout.
                    comPort.writeBytes(buffer, 9);
                    waitAnswer(25);
                    highestAddress = 0;
                    try {
                        // If parsing throws, eof never fires and no thread starts, which is why
                        // the catch below does the cleanup itself.
                        ihp.parse();
                    } catch (IntelHexException | IOException e) {
                        // No flash thread starts, so the port, file and buttons are released here.
                        comPort.closePort();
                        updateInputStream.close();
                        updateButton.setDisable(false);
                        refreshButton.setDisable(false);
                        readButton.setDisable(false);
                        throw e;
                    }

                }
            }
        }
    }

    /**
     * Collects a reply of unknown length into transferBuffer after clearing it. It returns only
     * after 100 polls of 20 ms (about 2 s) with no new bytes, so it always ends by that idle
     * timeout.
     */
    public void waitAnswer() throws InterruptedException {
        int counterWait = 0;
        transferBuffer.clear();
        while (counterWait == 0) {
            // Counts consecutive empty polls; any bytes that arrive reset the count to zero, so a
            // long but steady transfer is never cut off.
            while (comPort.bytesAvailable() <= 0) {
                Thread.sleep(20);
                counterWait++;
                if (counterWait == 100) {
                    break;
                }
            }
            if (counterWait == 100) {
                break;
            }
            counterWait = 0;
            byte[] readBuffer = new byte[comPort.bytesAvailable()];
            comPort.readBytes(readBuffer, readBuffer.length);
            for (int i = 0; i < readBuffer.length; i++) {
                transferBuffer.add(readBuffer[i]);
            }
        }
    }

    /**
     * Reads into a local list until at least lengthAnswer bytes have arrived or 200 empty polls of
     * 20 ms (about 4 s) pass, and leaves transferBuffer alone. For example, an 11-byte reply that
     * arrives as 6 and then 5 bytes ends after two reads.
     */
    public int waitAnswer(int lengthAnswer) throws InterruptedException {
        int counterWait = 0;
        ArrayList<Byte> transferBufferLocal = new ArrayList<>();
        // The idle counter is reset to zero after each read, so the first condition only stops the
        // loop on a timeout.
        while (counterWait == 0 && transferBufferLocal.size() < lengthAnswer) {
            while (comPort.bytesAvailable() <= 0) {
                Thread.sleep(20);
                counterWait++;
                if (counterWait == 200) {
                    break;
                }
            }
            if (counterWait == 200) {
                break;
            }
            counterWait = 0;
            int bytesAvailable = comPort.bytesAvailable();
            byte[] readBuffer = new byte[bytesAvailable];
            comPort.readBytes(readBuffer, bytesAvailable);
            for (int i = 0; i < bytesAvailable; i++) {
                transferBufferLocal.add(readBuffer[i]);
            }
        }
        // The status is the eleventh byte, index 10, whatever lengthAnswer was; the byte is
        // sign-extended, so values from 0x80 up come back negative.
        if (transferBufferLocal.size() >= 11) {
            return transferBufferLocal.get(10);
        } else {
            return ERROR_NOTVALIDATED;
        }
    }

    int ERROR_ADDRESS_OUT_OF_RANGE = 0xfe;

    int ERROR_INVALID_COMMAND = 0xff;

    /**
     * Reads a big-endian signed 16-bit value at adresse and adresse+1; the bytes 0x01, 0x2C give
     * 300, and 0xFF, 0xFF give -1. An index past the end of transferBuffer throws.
     */
    int readIntFromEEProm(int adresse) {
        ByteBuffer dbuf = ByteBuffer.allocate(2);
        dbuf.put(transferBuffer.get(adresse));
        dbuf.put(transferBuffer.get(adresse + 1));
        return dbuf.getShort(0);
    }

    /**
     * Returns the signed byte, so stored values from 0x80 up read as negative numbers.
     */
    byte readByteFromEEProm(int adresse) {
        return transferBuffer.get(adresse);
    }

    @FXML
    void onUnitAction(ActionEvent evnt) {
        // hasInitialized is set only after initialize has selected the stored unit, so a handler
        // call during that selection does not rewrite the preference.
        if (hasInitialized) {
            // Stores the shown text, "Metric" or "Imperial"; the shot parsing treats any value
            // other than "Metric" as imperial.
            unitType = String.valueOf(unitComboBox.getSelectionModel().getSelectedItem());
            Preferences prefs = Preferences.userNodeForPackage(MnemoBridge.class);
            prefs.put(UNIT_TYPE, unitType);
        }
    }

    /**
     * Runs entirely on the FX thread: it sends a trigger and the current local time, gathers the
     * reply until the line goes quiet, saves a dump, parses sections and exports to Excel.
     */
    @FXML
    void onReadEEProm() throws InterruptedException {
        //Read all the data
        //Load all the data structure
        listSection.getItems().clear();
        sections.clear();
        comPort.openPort();
        comPort.setBaudRate(Integer.parseInt(speedChoiceBox.getSelectionModel().getSelectedItem().toString()));
        setSpeedinPref();
        //Trigger read data
        byte startCode[] = new byte[6];
        // A single 0x43 byte starts the transfer, followed by a 100 ms pause before the time bytes
        // are sent.
        startCode[0] = 0x43;
        comPort.writeBytes(startCode, 1);
        Thread.sleep(100);
        //send date time
        LocalDateTime date = LocalDateTime.now();
        // Five bytes are sent: the year modulo 1000, then month, day, hour and minute, each cast
        // to a byte.
        startCode[0] = (byte) (date.getYear() % 1000);
        startCode[1] = (byte) date.getMonthValue();
        startCode[2] = (byte) date.getDayOfMonth();
        startCode[3] = (byte) date.getHour();
        startCode[4] = (byte) date.getMinute();
        comPort.writeBytes(startCode, 5);
        // Fills transferBuffer with everything the device sends until 2 s pass with no data.
        waitAnswer();
        comPort.closePort();
        //read input stream and fill data objects
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Data File (XLSX)");
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
        File selectedFile = fileChooser.showSaveDialog(null);
        // Parsing runs even if the save dialog is cancelled, so the section list still fills; only
        // the dump and the export are skipped.
        int currentMemory = transferBuffer.size();
        int cursor = 0;

        if (selectedFile != null) {
            // Writes the raw bytes beside the chosen file with ".dmp" appended; onDMPLoad can
            // replay it later.
            saveTransferBuffer(selectedFile);
        }
        // Record layout: skip forward to a byte equal to 2, then to a year byte of 16 or more,
        // then read and discard four more bytes. The section date is the current time, not a
        // stored one. A three-character name follows, then a direction index, and any index other
        // than 0 or 1 ends parsing. Parsing also ends when no whole record head remains, as in
        // the padding after the last section.
        while (cursor < (currentMemory - 2)) {
            Section section = new Section();
            int fileVersion = 0;
            // Both scans stop at the end of the buffer, so the length check below decides whether
            // a record head is still left.
            while (fileVersion != 2 && cursor < currentMemory) {
                fileVersion = readByteFromEEProm(cursor);
                cursor++;
            }
            int year = 0;
            while (year < 16 && cursor < currentMemory) {
                year = readByteFromEEProm(cursor);
                cursor++;
            }
            // The next eight reads are four skipped bytes, three name bytes and the direction
            // byte, so eight bytes must remain.
            if (cursor + 8 > currentMemory) {
                break;
            }
            year = readByteFromEEProm(cursor);
            cursor++;
            year = readByteFromEEProm(cursor);
            cursor++;
            year = readByteFromEEProm(cursor);
            cursor++;
            year = readByteFromEEProm(cursor);
            cursor++;
            section.setDateSurvey(LocalDateTime.now());
            StringBuilder stbuilder = new StringBuilder();
            // Each byte is sign-extended before the cast to char, so name bytes of 0x80 or more
            // become chars from 0xFF80 upward rather than Latin-1 characters.
            stbuilder.append((char) (readByteFromEEProm(cursor++)));
            stbuilder.append((char) (readByteFromEEProm(cursor++)));
            stbuilder.append((char) (readByteFromEEProm(cursor++)));
            section.setName(stbuilder.toString());
            int directionIndex = readByteFromEEProm(cursor++);
            if (directionIndex == 0 || directionIndex == 1) {
                section.setDirection(SurveyDirection.values()[directionIndex]);
            } else {
                break;
            }
            Shot shot;
            double conversionFactor = 0;
            // The factor is picked again for each section from the current unitType; 3.28084
            // converts the stored metric values to feet.
            if (unitType.equals("Metric")) {
                conversionFactor = 1;
            } else {
                conversionFactor = 3.28084;
            }
            do {
                shot = new Shot();
                byte typeShot = 0;
                try {
                    // Only this read is guarded, so running out of bytes at a shot's type byte
                    // ends the section's shot list.
                    typeShot = readByteFromEEProm(cursor++);
                } catch (Exception e) {
                    break;
                }
                // Type values 0 to 3 index TypeShot.values(); any other value ends the shot list
                // without adding the shot.
                if (typeShot > 3 || typeShot < 0) {
                    break;
                }
                shot.setTypeShot(TypeShot.values()[typeShot]);
                //Read Heading
                shot.setHeadingIn(readIntFromEEProm(cursor));
                cursor += 2;
                //Read Heading
                shot.setHeadingOut(readIntFromEEProm(cursor));
                cursor += 2;
                //read Length
                shot.setLength(Math.round(readIntFromEEProm(cursor) * conversionFactor) / 100.0);
                cursor += 2;
                //read DepthIn
                shot.setDepthIn(Math.round(readIntFromEEProm(cursor) * conversionFactor) / 100.0);
                cursor += 2;
                //read DepthOut
                shot.setDepthOut(Math.round(readIntFromEEProm(cursor) * conversionFactor) / 100.0);
                cursor += 2;
                //read pitchIn
                shot.setPitchIn(readIntFromEEProm(cursor));
                cursor += 2;
                //read pitchOut
                shot.setPitchOut(readIntFromEEProm(cursor));
                cursor += 2;
                //read marker
                shot.setMarkerIndex(readByteFromEEProm(cursor++));
                section.getShots().add(shot);
            } while (shot.getTypeShot() != TypeShot.EOC);
            sections.getSections().add(section);
            // The list view shows only the three-character names, in parsing order.
            listSection.getItems().add(section.getName());
        }

        //Save to Excel files
        if (selectedFile != null) {
            // The export sees the sections built above, together with the unit type that was in
            // force when they were converted.
            exportXLS(selectedFile);
        }
    }

    @FXML
    private Label versionLabel;

    /**
     * Writes one section to "Poucet-<name>.csv" in the working directory: a header line with the
     * name and direction, then one line per shot. Any error is swallowed.
     */
    public void saveCSV(Section s) {

        // Save the data to a CSV file
        File file = new File("Poucet-" + s.getName() + ".csv");
        try (FileWriter sw = new FileWriter(file)) {
            try (BufferedWriter out = new BufferedWriter(sw)) {
                out.write(s.getName() + ",Direction : " + s.getDirection());
                out.newLine();
                s.getShots().forEach((shot) -> {
                    try {
                        // Each line holds heading in, heading out, length, depth in and depth out,
                        // with a trailing comma; pitch, type and marker are not written.
                        out.write(shot.getHeadingIn() + "," + shot.getHeadingOut() + "," + shot.getLength() + "," + shot.getDepthIn() + "," + shot.getDepthOut() + ",");
                        out.newLine();
                    } catch (IOException ex) {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
            }
        } catch (Exception e) {
        }

    }
/**
 * Kept as a field because the forEach lambda below cannot change a local counter; it is reset at
 * each export.
 */
int sheetCounter=0;
    /**
     * Builds one sheet per section and writes the workbook even if some sections failed, since a
     * section's exceptions are swallowed and only the rest of that section is skipped.
     */
    void exportXLS(File selectedFile) {

        XSSFWorkbook workbook = new XSSFWorkbook();
        sheetCounter=0;
        sections.getSections().stream().forEach((s) -> {
            try {
                sheetCounter++;
                // Sheet names start with "-n-" so that repeated section names stay unique, and the
                // characters : ; < = > ? @ are replaced by underscores.
                XSSFSheet sheet1 = workbook.createSheet("-"+sheetCounter+"-"+s.getName().replace(":", "_")
                        .replace(";", "_")
                        .replace("<", "_")
                        .replace("=", "_")
                        .replace(">", "_")
                        .replace("?", "_")
                        .replace("@", "_")
                );

                writeTitleOnSheet(sheet1, s);
                // Rows 1 to 3 hold the title, row 5 holds the column header, and shots start at
                // row 6.
                int rownum = 5;

                writeHeaderOnSheet(sheet1, rownum++);
                for (Shot data : s.getShots()) {
                    try {
                        writeRowOnSheet(data, sheet1, rownum++);
                    } catch (IllegalArgumentException ex) {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IllegalAccessException ex) {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            } catch (Exception e) {
            }
        });
        // Writing failures are swallowed, so a file that is locked or cannot be written gives no
        // message.
        try (OutputStream os = new FileOutputStream(selectedFile)) {
            workbook.write(os);
        } catch (Exception e) {
        }
    }

    /**
     * Emits one column name per Shot field of type TypeShot, int or double, using the same type
     * filter as writeRowOnSheet; the columns line up as long as both getDeclaredFields calls
     * return the fields in the same order.
     */
    private void writeHeaderOnSheet(XSSFSheet sheet, int rowNumber) {
        Row row = sheet.createRow(rowNumber);
        int cellnum = 0;
        for (Field field : Shot.class.getDeclaredFields()) {
            field.setAccessible(true);

            if (field.getType().equals(TypeShot.class) || field.getType().equals(int.class) || field.getType().equals(double.class)) {
                Cell cell = row.createCell(cellnum++);
                cell.setCellValue(field.getName());
            }

        }
    }

    /**
     * Emits the values for one shot in declared-field order, with fields of other types skipped,
     * to match writeHeaderOnSheet.
     */
    private void writeRowOnSheet(Shot data, XSSFSheet sheet, int rowNumber) throws IllegalArgumentException, IllegalAccessException {

        Row row = sheet.createRow(rowNumber);
        int cellnum = 0;
        Cell cell;
        for (Field field : Shot.class
                .getDeclaredFields()) {
            field.setAccessible(
                    true);
            if (field.getType()
                    .equals(TypeShot.class)) {
                cell = row.createCell(
                        cellnum++);
                cell.setCellValue(((TypeShot) field.get(data)).name());
            }
            if (field.getType()
                    .equals(int.class)) {
                cell = row.createCell(cellnum++);
                // Fields whose names contain "heading" or "pitch" are stored in tenths and
                // exported divided by 10, so 1234 becomes 123.4; the match is case-sensitive.
                if (field.getName().contains("heading") || field.getName().contains("pitch")) {
                    cell.setCellValue(((int) field.get(data)) / 10d);
                } else {
                    cell.setCellValue((int) field.get(data));
                }
            }
            if (field.getType().equals(double.class)) {
                cell = row.createCell(cellnum++);
                if (field.getName().contains("heading") || field.getName().contains("pitch")) {
                    cell.setCellValue(((double) field.get(data)) / 10);
                } else {
                    cell.setCellValue((double) field.get(data));
                }
            }
        }
    }

    /**
     * Row 1 holds the section name, row 2 the direction and the current unit, and row 3 the survey
     * date; rows 0 and 4 stay empty.
     */
    private void writeTitleOnSheet(XSSFSheet sheet, Section s) {
        Row row = sheet.createRow(1);
        Cell cell = row.createCell(0);
        cell.setCellValue(s.getName());
        row = sheet.createRow(2);
        cell = row.createCell(0);
        cell.setCellValue("Direction: " + s.getDirection());
        cell = row.createCell(1);
        cell.setCellValue("Unit: " + unitType);
        row = sheet.createRow(3);
        cell = row.createCell(0);
        // ISO_DATE prints only the date part, and both parsers set the date to the time of
        // parsing.
        cell.setCellValue("Date: " + s.getDateSurvey().format(DateTimeFormatter.ISO_DATE));
    }

    /**
     * Writes each byte as its signed decimal text followed by ";", so the bytes 2 and 0xFF become
     * "2;-1;", which is the format onDMPLoad parses.
     */
    private void saveTransferBuffer(File selectedFile) {
        try (FileWriter fw = new FileWriter(selectedFile.getPath() + ".dmp")) {
            transferBuffer.stream().forEach((s) -> {
                try {
                    fw.write(s.toString() + ";");
                } catch (IOException ex) {
                    Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

    }

    /**
     * Replays a saved dump without a device: it rebuilds transferBuffer from the file and runs the
     * same record parse and export as onReadEEProm.
     */
    @FXML
    private void onDMPLoad() {
        FileChooser fileOpenChooser = new FileChooser();
        fileOpenChooser.setTitle("Open DMP File");
        fileOpenChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("DMP Files", "*.dmp"));
        File selectedFileOpen = fileOpenChooser.showOpenDialog(null);
        if (selectedFileOpen != null) {
            listSection.getItems().clear();
            sections.clear();
            //read dmp file 
            //send all buffer to excel
            try (BufferedReader reader = new BufferedReader(new FileReader(selectedFileOpen.getPath()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without a separator, so a dump split across lines must still
                // break only at ";".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                // The trailing ";" that saveTransferBuffer writes yields no empty last element,
                // because split drops trailing empty strings.
                String[] sp = sb.toString().split(";");
                transferBuffer.clear();
                for (int i = 0; i < sp.length; i++) {
                    // Byte.parseByte accepts -128 to 127, which matches what saveTransferBuffer
                    // writes. A bad value stops the load at that point, and the bytes read before
                    // it are kept.
                    transferBuffer.add(Byte.parseByte(sp[i]));
                }
            } catch (Exception e) {
            }

            //read input stream and fill data objects
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Data File (XLSX)");
            fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
            File selectedFile = fileChooser.showSaveDialog(null);
            // If the file could not be read, transferBuffer still holds the previous read's bytes,
            // and those get parsed.
            int currentMemory = transferBuffer.size();
            int cursor = 0;

            // The same record walk as in onReadEEProm, with the same head-length check, direction
            // check, shot type check and unit conversion.
            while (cursor < (currentMemory - 2)) {
                Section section = new Section();
                int fileVersion = 0;
                while (fileVersion != 2 && cursor < currentMemory) {
                    fileVersion = readByteFromEEProm(cursor);
                    cursor++;
                }
                int year = 0;
                while (year < 16 && cursor < currentMemory) {
                    year = readByteFromEEProm(cursor);
                    cursor++;
                }
                if (cursor + 8 > currentMemory) {
                    break;
                }
                year = readByteFromEEProm(cursor);
                cursor++;
                year = readByteFromEEProm(cursor);
                cursor++;
                year = readByteFromEEProm(cursor);
                cursor++;
                year = readByteFromEEProm(cursor);
                cursor++;
                section.setDateSurvey(LocalDateTime.now());
                StringBuilder stbuilder = new StringBuilder();
                stbuilder.append((char) (readByteFromEEProm(cursor++)));
                stbuilder.append((char) (readByteFromEEProm(cursor++)));
                stbuilder.append((char) (readByteFromEEProm(cursor++)));
                section.setName(stbuilder.toString());
                int directionIndex = readByteFromEEProm(cursor++);
                if (directionIndex == 0 || directionIndex == 1) {
                    section.setDirection(SurveyDirection.values()[directionIndex]);
                } else {
                    break;
                }
                Shot shot;
                double conversionFactor = 0;
                if (unitType.equals("Metric")) {
                    conversionFactor = 1;
                } else {
                    conversionFactor = 3.28084;
                }
                do {
                    shot = new Shot();
                    byte typeShot = 0;
                    try {
                        typeShot = readByteFromEEProm(cursor++);
                    } catch (Exception e) {
                        break;
                    }
                    if (typeShot > 3 || typeShot < 0) {
                        break;
                    }
                    shot.setTypeShot(TypeShot.values()[typeShot]);
                    //Read Heading
                    shot.setHeadingIn(readIntFromEEProm(cursor));
                    cursor += 2;
                    //Read Heading
                    shot.setHeadingOut(readIntFromEEProm(cursor));
                    cursor += 2;
                    //read Length
                    shot.setLength(Math.round(readIntFromEEProm(cursor) * conversionFactor) / 100.0);
                    cursor += 2;
                    //read DepthIn
                    shot.setDepthIn(Math.round(readIntFromEEProm(cursor) * conversionFactor) / 100.0);
                    cursor += 2;
                    //read DepthOut
                    shot.setDepthOut(Math.round(readIntFromEEProm(cursor) * conversionFactor) / 100.0);
                    cursor += 2;
                    //read pitchIn
                    shot.setPitchIn(readIntFromEEProm(cursor));
                    cursor += 2;
                    //read pitchOut
                    shot.setPitchOut(readIntFromEEProm(cursor));
                    cursor += 2;
                    //read marker
                    shot.setMarkerIndex(readByteFromEEProm(cursor++));
                    section.getShots().add(shot);
                } while (shot.getTypeShot() != TypeShot.EOC);
                sections.getSections().add(section);
                listSection.getItems().add(section.getName());
            }

            //Save to Excel files
            if (selectedFile != null) {
                exportXLS(selectedFile);
            }
        }

    }

}
