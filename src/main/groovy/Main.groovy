/*
 * A JavaFX window lists the serial ports found at startup and lets the user pick one. Picking a
 * port opens it at 9600 baud, sends the text area's current contents once, and registers a
 * listener. That listener shows each chunk of incoming text in the text area and appends it to a
 * CSV file named from the time the port was opened. The port, the text area and the file are
 * static fields so the static nested listener can read what the selection handler sets.
 */
import java.util.logging.Level
import java.util.logging.Logger

import javafx.application.Application
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.TextArea
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage
import javafx.stage.WindowEvent

import jssc.SerialPort
import jssc.SerialPortEvent
import jssc.SerialPortEventListener
import jssc.SerialPortException
import jssc.SerialPortList

class Main extends Application {

    /**
     * Assigned by detectPort; it stays empty when no ports are found.
     */
    ObservableList<String> portList
    /**
     * Replaced by a new port object on each combo box selection.
     */
    static SerialPort serialPort
    static TextArea textFieldOut
    static File FileToWrite

    @Override
    void start(Stage primaryStage) {
        // Must run before the ComboBox is built, because portList is null until detectPort assigns
        // it.
        detectPort()
        ComboBox comboBoxPorts = new ComboBox(portList)
        textFieldOut = new TextArea("")
        Button btnClose = new Button("Close")

        comboBoxPorts.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            void handle(ActionEvent event) {
                // A cleared or empty selection only prints a message and opens nothing.
                if (comboBoxPorts.getValue() != null && !comboBoxPorts.getValue().toString().isEmpty()) {
                    // Whatever the area holds at selection time is sent once, encoded with the
                    // platform default charset.
                    String stringOut = textFieldOut.getText()
                    try {
                        if (serialPort?.isOpened()) {
                            serialPort.closePort()
                        }
                        serialPort = new SerialPort(comboBoxPorts.getValue().toString())
                        serialPort.openPort()
                        // Sets 8 data bits, 1 stop bit and no parity.
                        serialPort.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE)
                        serialPort.writeBytes(stringOut.getBytes())
                        // Adding the flags selects received-character events plus CTS and DSR line
                        // changes, the three cases the listener handles.
                        int mask = SerialPort.MASK_RXCHAR + SerialPort.MASK_CTS + SerialPort.MASK_DSR//Prepare mask
                        serialPort.setEventsMask(mask)
                        // The name is "d" plus the 14-digit stamp from GetCurrentDate, resolved
                        // against the working directory.
                        FileToWrite = new File("d" + GetCurrentDate() + ".csv")
                        serialPort.addEventListener(new SerialPortReader())//Add SerialPortEventListener
                    } catch (SerialPortException ex) {
                        // Errors from opening, configuring, writing or registering are only
                        // logged, with no message in the window.
                        Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex)
                    }
                } else {
                    System.out.println("No SerialPort selected!")
                }
            }
        })

        btnClose.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            void handle(ActionEvent t) {
                // When no port was ever selected, ?. yields null, which Groovy treats as false, so
                // closePort is skipped.
                if (serialPort?.isOpened()) {
                    serialPort.closePort()
                }
                primaryStage.close()
            }
        })

        VBox vBox = new VBox()
        vBox.getChildren().addAll(comboBoxPorts, textFieldOut, btnClose)

        StackPane root = new StackPane()
        root.getChildren().add(vBox)
        Scene scene = new Scene(root, 300, 250)

        primaryStage.setTitle("Acme Labs Data Logger")
        primaryStage.setScene(scene)
        primaryStage.show()

        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            void handle(WindowEvent event) {
                // The window closes itself after this handler, so only the port needs closing
                // here.
                if (serialPort?.isOpened()) {
                    serialPort.closePort()
                }

            }
        })
    }

    /**
     * Each field is zero-padded, so the result always has 14 digits; 9:05:03 contributes "090503"
     * after yyyyMMdd.
     */
    static public GetCurrentDate() {
        def DateNow = new Date()
        def month = DateNow.format("MM")
        def day = DateNow.format("dd")
        def year = DateNow.format("yyyy")
        def hour = DateNow.format("HH")
        def minute = DateNow.format("mm")
        def second = DateNow.format("ss")

        return year + month + day + hour + minute + second
    }

    private void detectPort() {

        // A fresh list on each call, filled from the names the OS reports.
        portList = FXCollections.observableArrayList()
        String[] serialPortNames = SerialPortList.getPortNames()

        for (String name : serialPortNames) {
            System.out.println(name)
            portList.add(name)
        }

    }

    static class SerialPortReader implements SerialPortEventListener {

        @Override
        void serialEvent(SerialPortEvent event) {
            if (event.isRXCHAR()) {
                try {
                    // Returns whatever has arrived so far, so a chunk may hold part of a line or
                    // several lines.
                    def buffer = serialPort.readString()
                    if (buffer != null) {
                        def curDate = ""
                        // Lines starting a new record get a timestamp column
                        if (buffer.contains("T1,")) {
                            // The stamp goes before the whole chunk, not at the position where
                            // "T1," appears.
                            curDate = GetCurrentDate() + ","
                        }

                        Platform.runLater {
                            textFieldOut.appendText(curDate + buffer)
                            textFieldOut.setScrollTop(Double.MAX_VALUE)
                        }
                        // The file gets exactly the text shown on screen; Groovy's append opens
                        // and closes the file on each call.
                        FileToWrite.append(curDate + buffer)
                    }
                } catch (SerialPortException ex) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex)
                }
            } else if (event.isCTS()) {
                // An event value of 1 means the line is on; any other value is reported as off.
                if (event.getEventValue() == 1) {
                    System.out.println("CTS - ON")
                } else {
                    System.out.println("CTS - OFF")
                }
            } else if (event.isDSR()) {
                if (event.getEventValue() == 1) {
                    System.out.println("DSR - ON")
                } else {
                    System.out.println("DSR - OFF")
                }
            }
        }
    }
}
