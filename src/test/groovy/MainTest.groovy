/*
 * Tests Main's JavaFX window and serial handling against a device file that echoes what Main
 * writes to the port and feeds Main what the tests write. The toolkit starts once per run. Before
 * each test a fresh Stage is built through Main.start on the FX thread while its console output is
 * captured, and the root's first child supplies the combo box, text area and close button. After
 * each test the close button is fired and any CSV file Main created is deleted. Assertions read
 * Main's static serialPort and FileToWrite.
 */
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.Logger

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.stage.Stage
import javafx.stage.WindowEvent

import jssc.SerialPortEvent

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * Drives Main's window on the JavaFX thread. The stand-in serial device (stubs/serial-device.sh)
 * must be running: PORT is the name the program lists, DEVICE the end the tests read and write.
 */
class MainTest {
    /**
     * Environment variables override both defaults, so the tests can run against another port and
     * device pairing.
     */
    static final String PORT = System.getenv('PORT') ?: '/dev/ttyUSB9'
    static final String DEVICE = System.getenv('DEVICE') ?: '/tmp/serial-device'
    Stage stage
    def combo, area, close
    String startOutput

    @BeforeAll
    static void startToolkit() {
        // Platform.startup may only be called once per JVM, which is why it sits in a static
        // @BeforeAll.
        Platform.startup {}
        // Without this, closing each test's window would end the toolkit before the next test
        // opens its own window.
        Platform.implicitExit = false
    }

    static fx(Closure action) {
        // A FutureTask carries the closure's result, or its exception, back to the test thread;
        // get gives up with a TimeoutException after 10 seconds.
        def task = new FutureTask(action)
        Platform.runLater(task)
        task.get(10, TimeUnit.SECONDS)
    }

    static String printed(Closure action) {
        def old = System.out, buffer = new ByteArrayOutputStream()
        // Autoflush plus the finally block means every line printed during the call is kept and
        // System.out is restored even if the action throws.
        System.setOut(new PrintStream(buffer, true))
        try { action() } finally { System.setOut(old) }
        buffer.toString()
    }

    static String readAvailable(InputStream device) {
        // This reads only what is already buffered, so it returns an empty string when nothing is
        // waiting.
        byte[] bytes = new byte[device.available()]
        device.read(bytes)
        new String(bytes)
    }

    static void waitFor(Closure condition) {
        // Polls at most 100 times, 50 ms apart (about 5 seconds); the final assert evaluates the
        // condition once more so a timeout fails the test.
        for (int i = 0; i < 100 && !condition(); i++) sleep 50
        assert condition()
    }

    @BeforeEach
    void openWindow() {
        // Wrapping the fx call in printed captures the port list that start prints.
        startOutput = printed { fx { stage = new Stage(); new Main().start(stage) } }
        (combo, area, close) = stage.scene.root.children[0].children
    }

    @AfterEach
    void closeWindow() {
        fx { close.fire() }
        // Safe navigation skips deletion when no CSV file was set.
        Main.FileToWrite?.delete()
    }

    @Test
    void startShowsTitledWindowListingPorts() {
        assert stage.title == 'Acme Labs Data Logger' && stage.showing
        assert [stage.scene.width, stage.scene.height] == [300d, 250d]
        assert PORT in combo.items
        // Each listed port is printed on its own line, in the same order as the combo items.
        assert startOutput.readLines() == combo.items
    }

    @Test
    void selectingPortSendsTextAndNamesCsv() {
        assert printed { fx { combo.value = '' } }.trim() == 'No SerialPort selected!'
        def records = []
        def handler = [publish: { records << it }, flush: {}, close: {}] as Handler
        def logger = Logger.getLogger('Main') // held, since an unreferenced logger may be collected
        logger.addHandler(handler)
        // An unknown port name must log exactly one SEVERE record.
        fx { combo.value = PORT + '-missing' }
        logger.removeHandler(handler)
        assert records*.level == [Level.SEVERE]

        def device = new FileInputStream(DEVICE)
        // Drains stale bytes so the next read sees only this test's text.
        readAvailable(device)
        fx { area.text = 'hello device'; combo.value = PORT }
        // 12 is the length of 'hello device'.
        waitFor { device.available() >= 12 }
        assert readAvailable(device) == 'hello device'
        device.close()
        assert Main.serialPort.opened
        // The name is a d, a 14-digit stamp like GetCurrentDate's, then .csv.
        assert Main.FileToWrite.name ==~ /d\d{14}\.csv/
    }

    @Test
    void receivedChunksGoToAreaAndCsvStampedOnlyOnT1() {
        fx { combo.value = PORT }
        def onFxThread = []
        fx { area.textProperty().addListener({ o, a, b -> onFxThread << Platform.isFxApplicationThread() } as ChangeListener) }
        def device = new FileOutputStream(DEVICE)
        device.write('T1,5\n'.bytes)
        waitFor { fx { area.text }.contains('T1,5') }
        device.write('x\n'.bytes)
        waitFor { fx { area.text }.endsWith('x\n') }
        device.close()
        String text = fx { area.text }
        // Only the line starting T1 gets a 14-digit stamp and comma; the x line is kept as
        // received.
        assert text ==~ /\d{14},T1,5\nx\n/
        assert Main.FileToWrite.text == text
        // The listener must have run at least once, and only on the FX thread.
        assert onFxThread && onFxThread.every()
    }

    @Test
    void ctsAndDsrChangesArePrinted() {
        // serialEvent is called directly with no open port; a value of 1 means ON and 0 means OFF.
        def reader = new Main.SerialPortReader()
        def output = printed {
            [SerialPortEvent.CTS, SerialPortEvent.DSR].each { type ->
                [1, 0].each { reader.serialEvent(new SerialPortEvent(PORT, type, it)) }
            }
        }
        assert output.readLines() == ['CTS - ON', 'CTS - OFF', 'DSR - ON', 'DSR - OFF']
    }

    @Test
    void closeButtonAndWindowCloseRequestClosePort() {
        fx { combo.value = PORT }
        def first = Main.serialPort
        // Clearing and then reselecting must close the earlier port before a new one opens.
        fx { combo.value = null; combo.value = PORT }
        assert !first.opened && Main.serialPort.opened
        fx { close.fire() }
        assert !Main.serialPort.opened && !stage.showing

        fx { stage.show(); combo.value = null; combo.value = PORT }
        assert Main.serialPort.opened
        // Fires the close request directly, as the window's own close control would.
        fx { stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)) }
        assert !Main.serialPort.opened
    }

    @Test
    void currentDateIsFourteenDigitStampOfNow() {
        long before = System.currentTimeMillis()
        String stamp = Main.GetCurrentDate()
        assert stamp ==~ /\d{14}/
        // The stamp must parse back to within 2 seconds of the moment just before the call.
        assert Math.abs(Date.parse('yyyyMMddHHmmss', stamp).time - before) < 2000
    }
}
