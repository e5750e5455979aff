/*
 * Drives the real FXML window on the JavaFX thread through onFx, while separate processes stand in
 * for the user and the serial device: answer types into dialogs, and startDevice runs the stub,
 * which logs port activity and writes the flashed image. Each test starts from cleared preferences
 * and a fresh temporary directory, and afterwards the stub is stopped and the window hidden.
 * Dialog answers must be started before the button that opens the dialogs is fired, because click
 * waits for the button's handler to return. Results are checked through node lookups by id, the
 * controller's section list, the device log and Apache POI reads of the written workbook.
 */
package com.garribex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads, loads DMP files and flashes through the main window as MnemoBridge loads it, under a
 * display (xvfb-run).
 * Dialogs are answered at the keyboard with xdotool, and the device is stubs/mnemo_device.py.
 */
class MnemoBridgeTest {

    /**
     * Package node of MnemoBridge, under which the tests set and read the "uint_type" and
     * "com_speed" entries; it is cleared before each test so a saved unit or speed does not carry
     * over.
     */
    static final Preferences PREFS = Preferences.userNodeForPackage(MnemoBridge.class);
    // Two sections in the layout that the controller parses: ABC (SURVEY_IN) and XYZ (SURVEY_OUT).
    static final String ABC_HEAD = "2;18;5;12;10;30;65;66;67;0;";
    /**
     * One shot of ABC, which the cancel test expects to be its only shot.
     */
    static final String ABC_SHOT = "2;4;-46;4;-40;3;-24;0;-106;0;-56;-1;-45;0;30;0;";
    static final String EOC = "3;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;";
    static final String XYZ = "2;18;5;12;10;30;88;89;90;1;2;14;6;0;10;2;11;1;44;1;54;0;100;-1;-100;1;" + EOC;
    /**
     * Sections written back to back, each closed by its EOC record, in the same order the window
     * is expected to list them.
     */
    static final String TWO_SECTIONS = ABC_HEAD + ABC_SHOT + EOC + XYZ;
    // A section recorded in 2024, then the erased bytes that follow the last section in memory.
    static final String MEMORY = TWO_SECTIONS + "2;24;3;1;9;15;78;69;87;0;" + EOC + "-1;-1;-1;-1;-1;-1;";

    /**
     * A new directory for each test, holding memory.bin, flash.bin, device.log and every dump,
     * workbook and HEX file the test writes.
     */
    @TempDir
    Path dir;
    Stage stage;
    Scene scene;
    FXMLDocumentController controller;
    Process device;

    /**
     * Like Runnable but allowed to throw checked exceptions, so onFx can hand them back to the
     * test thread.
     */
    interface FxAction {
        void run() throws Exception;
    }

    /**
     * Starts the JavaFX runtime once for the class; turning off implicit exit keeps it alive when
     * the last window is hidden after a test, so later tests can still post work with runLater.
     */
    @BeforeAll
    static void startFx() {
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    @BeforeEach
    void clearPrefs() throws Exception {
        PREFS.clear();
    }

    /**
     * Stops the stub first, so its port is released before the next test starts a new one.
     */
    @AfterEach
    void closeAll() throws Exception {
        stopDevice();
        onFx(() -> stage.hide());
    }

    /**
     * Posts the action to the FX thread and blocks the test thread until it finishes; a failure
     * inside the action comes back from get wrapped in an ExecutionException, and a hang fails the
     * test after 120 seconds instead of blocking the run.
     */
    static void onFx(FxAction action) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(120, TimeUnit.SECONDS);
    }

    /** Loads the main window as MnemoBridge does, keeping its controller. */
    void openWindow() throws Exception {
        onFx(() -> {
            // A test may open the window twice, as the speed test does; the old stage is hidden
            // before the new one replaces it.
            if (stage != null) {
                stage.hide();
            }
            FXMLLoader loader = new FXMLLoader(MnemoBridge.class.getResource("FXMLDocument.fxml"));
            stage = new Stage();
            scene = new Scene(loader.load());
            stage.setScene(scene);
            stage.show();
            controller = loader.getController();
        });
    }

    /**
     * Looks a node up by its fx:id; the cast is unchecked, so asking for the wrong type fails only
     * where the result is used, and an unknown id gives null.
     */
    @SuppressWarnings("unchecked")
    <T extends Node> T node(String id) {
        return (T) scene.lookup("#" + id);
    }

    void click(String id) throws Exception {
        onFx(() -> this.<Button>node(id).fire());
    }

    /**
     * Answers the coming dialogs in turn at the keyboard, each step a title prefix, the text to
     * type into its location field (or null) and the key that closes it.
     */
    static void answer(String... steps) throws IOException {
        // For each triple the script waits for a visible window whose title starts with the
        // prefix, focuses it, and, unless the text is "null", clears the location field and types
        // the text; it then presses the closing key every second until that window is gone.
        // timeout kills the script after 120 seconds, and "answer" becomes its $0, so the steps
        // start at $1.
        List<String> command = new ArrayList<>(List.of("timeout", "120", "bash", "-c",
                "while [ $# -gt 0 ]; do\n"
                + "  w=$(xdotool search --sync --onlyvisible --name \"^$1\" | head -1)\n"
                + "  xdotool windowfocus --sync $w sleep 0.3\n"
                + "  [ \"$2\" = null ] || xdotool key ctrl+l sleep 0.3 key ctrl+a type --delay 10 \"$2\"\n"
                + "  sleep 0.5\n"
                + "  while xdotool search --onlyvisible --name \"^$1\" | grep -qx $w; do xdotool windowfocus $w key $3 sleep 1; done\n"
                + "  shift 3\n"
                + "done", "answer"));
        for (String step : steps) {
            // String.valueOf turns a null step into the text "null", which the script reads as
            // nothing to type, and keeps null out of the argument list that ProcessBuilder gets.
            command.add(String.valueOf(step));
        }
        // Started without waiting, so the script runs alongside the click that opens the dialogs.
        new ProcessBuilder(command).inheritIO().start();
    }

    /**
     * Writes the memory image to memory.bin and starts the stub with it and the path of flash.bin,
     * sending its output to device.log; it then polls the log every 50 ms until the stub reports
     * "device on", failing with the log text if the stub exits first.
     */
    void startDevice(byte[] memory) throws Exception {
        Path memoryFile = Files.write(dir.resolve("memory.bin"), memory);
        device = new ProcessBuilder("python3", "stubs/mnemo_device.py", memoryFile.toString(), dir.resolve("flash.bin").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("device.log").toFile()).start();
        while (!deviceLog().contains("device on")) {
            assertTrue(device.isAlive(), deviceLog());
            Thread.sleep(50);
        }
    }

    /**
     * Kills the stub and waits for it to exit, so the refresh test sees the device gone and the
     * next test does not meet a stub that is still running.
     */
    void stopDevice() throws Exception {
        if (device != null) {
            device.destroy();
            device.waitFor();
        }
    }

    String deviceLog() throws IOException {
        return Files.readString(dir.resolve("device.log"));
    }

    /**
     * Turns DMP text into signed bytes, one per ';'-separated value; split drops the trailing
     * empty field, so "2;18;" gives {2, 18}, and a value outside -128..127 or not a number throws
     * NumberFormatException.
     */
    static byte[] bytes(String dmp) {
        String[] values = dmp.split(";");
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = Byte.parseByte(values[i]);
        }
        return b;
    }

    /**
     * Writes the DMP text to load.dmp, queues answers for the open dialog and then the save
     * dialog, and fires the DMP button; the returned path is where the test expects the workbook.
     */
    Path loadDump(String dmp) throws Exception {
        Path dmpFile = Files.writeString(dir.resolve("load.dmp"), dmp);
        Path xlsx = dir.resolve("load.xlsx");
        answer("Open DMP File", dmpFile.toString(), "Return", "Save Data File", xlsx.toString(), "Return");
        click("dmpButton");
        return xlsx;
    }

    List<String> sectionNames() {
        return new ArrayList<>(this.<ListView<String>>node("listSection").getItems());
    }

    String message() {
        return this.<Label>node("messageLabel").getText();
    }

    /**
     * Cell.toString gives each cell's shown text, such as "10.0" for a number; iterating the row
     * skips cells that were never created.
     */
    static List<String> row(Sheet sheet, int r) {
        List<String> cells = new ArrayList<>();
        for (Cell c : sheet.getRow(r)) {
            cells.add(c.toString());
        }
        return cells;
    }

    /**
     * Goes through MnemoBridge.start rather than openWindow so the real entry point is checked;
     * with no stub running the window must report NOT CONNECTED and keep the action accordion
     * disabled.
     */
    @Test
    void startShowsSavedUnitAndSpeedAndNoDevice() throws Exception {
        PREFS.put("uint_type", "Imperial");
        PREFS.put("com_speed", "38400");
        onFx(() -> {
            stage = new Stage();
            new MnemoBridge().start(stage);
            scene = stage.getScene();
        });
        ComboBox<String> unit = node("unitComboBox");
        ChoiceBox<String> speed = node("speedChoiceBox");
        assertTrue(this.<Label>node("versionLabel").getText().startsWith("v"));
        assertEquals(List.of("Metric", "Imperial"), unit.getItems());
        assertEquals("Imperial", unit.getValue());
        assertEquals(List.of("9600", "19200", "38400", "57600"), speed.getItems());
        assertEquals("38400", speed.getValue());
        assertEquals("NOT CONNECTED", message());
        assertTrue(node("actionAccordion").isDisabled());
    }

    @Test
    void refreshFindsTheDeviceAndLosesIt() throws Exception {
        openWindow();
        startDevice(new byte[0]);
        click("refreshButton");
        assertEquals("CONNECTED", message());
        assertFalse(this.<Accordion>node("actionAccordion").isDisabled());
        stopDevice();
        click("refreshButton");
        assertEquals("NOT CONNECTED", message());
        assertTrue(node("actionAccordion").isDisabled());
    }

    @Test
    void imperialIsSavedAndConvertsLengthsAndDepths() throws Exception {
        openWindow();
        // Only the value changes here; the test expects the preference to be stored at once, with
        // no save step.
        onFx(() -> this.<ComboBox<String>>node("unitComboBox").setValue("Imperial"));
        assertEquals("Imperial", PREFS.get("uint_type", null));
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(loadDump(TWO_SECTIONS)))) {
            Sheet abc = book.getSheetAt(0);
            assertEquals("Unit: Imperial", abc.getRow(2).getCell(1).toString());
            // Compared with the metric row in the DMP test, length and depths change by the
            // metre-to-foot factor (10.0 to 32.81, 1.5 to 4.92, 2.0 to 6.56), while headings and
            // pitches stay the same.
            assertEquals(List.of("STD", "32.81", "123.4", "124.0", "-4.5", "3.0", "4.92", "6.56"), row(abc, 6));
        }
    }

    @Test
    void chosenSpeedOpensThePortAndIsPreselectedNextTime() throws Exception {
        // The stub is started before the window opens, so the window can find its port.
        startDevice(new byte[0]);
        openWindow();
        onFx(() -> this.<ChoiceBox<String>>node("speedChoiceBox").setValue("57600"));
        // The save dialog is dismissed, yet the test expects the port to have been opened at the
        // chosen speed already, as the stub logs it.
        answer("Save Data File", null, "Escape");
        click("readButton");
        assertTrue(deviceLog().contains("at speed 57600"), deviceLog());
        openWindow();
        assertEquals("57600", this.<ChoiceBox<String>>node("speedChoiceBox").getValue());
    }

    @Test
    void readKeepsTheDumpAndWritesOneSheetPerSection() throws Exception {
        startDevice(bytes(MEMORY));
        openWindow();
        Path xlsx = dir.resolve("read.xlsx");
        answer("Save Data File", xlsx.toString(), "Return");
        click("readButton");
        assertTrue(deviceLog().contains("read on "), deviceLog());
        // The raw dump is expected beside the workbook, named after it with ".dmp" added, holding
        // the whole memory including the erased bytes after the last section.
        assertEquals(MEMORY, Files.readString(dir.resolve("read.xlsx.dmp")));
        assertEquals(List.of("ABC", "XYZ", "NEW"), sectionNames());
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(xlsx))) {
            assertEquals(3, book.getNumberOfSheets());
            // Sheet names are the 1-based position and the section name, so the second section XYZ
            // gives "-2-XYZ".
            assertEquals("-2-XYZ", book.getSheetName(1));
        }
    }

    @Test
    void dmpLoadFillsTheListAndTheWorkbook() throws Exception {
        openWindow();
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(loadDump(TWO_SECTIONS)))) {
            assertEquals(List.of("ABC", "XYZ"), sectionNames());
            assertEquals(List.of("-1-ABC", "-2-XYZ"), List.of(book.getSheetName(0), book.getSheetName(1)));
            Sheet abc = book.getSheetAt(0);
            assertEquals(List.of("ABC"), row(abc, 1));
            assertEquals(List.of("Direction: SURVEY_IN", "Unit: Metric"), row(abc, 2));
            assertTrue(abc.getRow(3).getCell(0).toString().startsWith("Date: "));
            assertEquals(List.of("typeShot", "length", "headingIn", "headingOut", "pitchIn", "pitchOut", "depthIn", "depthOut"), row(abc, 5));
            assertEquals(List.of("STD", "10.0", "123.4", "124.0", "-4.5", "3.0", "1.5", "2.0"), row(abc, 6));
            assertEquals("EOC", row(abc, 7).get(0));
            assertEquals("Direction: SURVEY_OUT", row(book.getSheetAt(1), 2).get(0));
        }
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(loadDump(MEMORY)))) {
            // Three names and not five: each load replaces the list rather than adding to it.
            assertEquals(List.of("ABC", "XYZ", "NEW"), sectionNames());
            assertEquals("-3-NEW", book.getSheetName(2));
        }
    }

    @Test
    void cancelAndBadDumpsAreSurvived() throws Exception {
        openWindow();
        answer("Open DMP File", null, "Escape");
        click("dmpButton");
        assertEquals(List.of(), sectionNames());
        // A shot type of 9 ends ABC; a direction of 5 ends the parse.
        loadDump(ABC_HEAD + ABC_SHOT + "9;" + XYZ + "2;18;5;12;10;30;66;65;68;5;" + EOC);
        assertEquals(List.of("ABC", "XYZ"), sectionNames());
        // The shot type of 9 ends ABC after its one shot, yet XYZ is still read.
        assertEquals(1, controller.sections.getSections().get(0).getShots().size());
        // A value that does not parse ends the load.
        loadDump(XYZ + "x;" + TWO_SECTIONS);
        // Only XYZ stays; the sections after the bad value are not read, and the earlier list is
        // gone.
        assertEquals(List.of("XYZ"), sectionNames());
    }

    @Test
    void updateFlashesTheHexImageFrom0x800() throws Exception {
        startDevice(new byte[0]);
        openWindow();
        // Per Parser, the 04 record sets the base to 0x0001 << 16 = 0x10000, so the DEADBEEF
        // record at 0x0010 lands at 0x10010, while the 16-byte record sits at 0x800 and the 2-byte
        // record at address 0.
        Path hex = Files.writeString(dir.resolve("firmware.hex"), ":020000001122CB\n"
                + ":100800000102030405060708090A0B0C0D0E0F1060\n"
                + ":020000040001F9\n"
                + ":04001000DEADBEEFB4\n"
                + ":00000001FF\n");
        answer("Warning", null, "Return", "Open HEX File", hex.toString(), "Return", "Message", null, "Return");
        click("updateButton");
        // Flashing goes on after the click returns, so the label is polled every 200 ms for up to
        // 600 times, 120 seconds in all.
        for (int i = 0; i < 600 && !"DONE !".equals(message()); i++) {
            Thread.sleep(200);
        }
        assertEquals("DONE !", message());
        assertFalse(node("updateButton").isDisabled());
        assertFalse(node("readButton").isDisabled());
        byte[] flash = Files.readAllBytes(dir.resolve("flash.bin"));
        assertEquals(0x20000, flash.length);
        // The test expects the 2-byte record at address 0 not to reach flash, only data from 0x800
        // upwards.
        assertEquals((byte) 0xff, flash[0]);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, Arrays.copyOfRange(flash, 0x800, 0x810));
        assertArrayEquals(new byte[]{(byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef}, Arrays.copyOfRange(flash, 0x10010, 0x10014));
        assertEquals((byte) 0x55, flash[0x1ffff]);
    }

    @Test
    void saveCsvWritesTheSectionToTheWorkingDirectory() throws Exception {
        openWindow();
        loadDump(TWO_SECTIONS);
        Path csv = Path.of("Poucet-ABC.csv");
        // The CSV goes to the working directory rather than the temporary one, so it is deleted in
        // finally to keep a failed run from leaving it behind.
        try {
            controller.saveCSV(controller.sections.getSections().get(0));
            // The test expects the headings 123.4 and 124.0 from the sheet to appear as 1234 and
            // 1240, with the length and depths unchanged.
            assertEquals(List.of("ABC,Direction : SURVEY_IN", "1234,1240,10.0,1.5,2.0,", "0,0,0.0,0.0,0.0,"), Files.readAllLines(csv));
        } finally {
            Files.deleteIfExists(csv);
        }
    }
}
