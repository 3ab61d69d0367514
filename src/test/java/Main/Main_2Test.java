/*
 * Each test starts the real window through Main_2.main, finds it among the open frames and reaches
 * its private controls by reflection. It changes and clicks those controls only on the Swing event
 * thread. A daemon thread plays the server on a free loopback port and handles one connection at a
 * time. It puts every request line, plus a marker when a link ends, into a queue, so the test
 * thread can check both the order of requests and when the link closed. Each test sets its replies
 * before connecting.
 */
package Main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the window that Main_2.main opens against a loopback server that records each request
 * line and answers it by operation.
 */
class Main_2Test {

    /**
     * This marker is queued when a link ends, whichever side closed it; no JSON request line can
     * equal it.
     */
    private static final String CLOSED = "closed";
    /**
     * Order matters: assertConnected drops the first three entries as the address, port and
     * Connect controls.
     */
    private static final List<String> CONTROLS = List.of("ipField", "portField", "connectButton",
            "disconnectButton", "modeComboBox", "securityComboBox", "ssidField", "countryComboBox",
            "channelComboBox", "passphraseField", "startButton", "stopButton", "statusButton",
            "rebootButton", "autoStartEnableButton", "autoStartDisableButton");
    /**
     * This is what enterSettings should produce. The SSID typed as " my_ap " arrives trimmed, but
     * the passphrase keeps its spaces. Channel 3 is the third number of KR's second entry,
     * [919.0,1,3].
     */
    private static final String SETTINGS = "\"mode\":\"AP\",\"security\":\"WPA-PSK\",\"country_code\":\"KR\","
            + "\"ssid\":\"my_ap\",\"channel\":3,\"passphrase\":\" secret \"";

    /**
     * The server thread fills this queue and the test thread drains it with a timeout.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    // operation -> reply line; an operation with no reply makes the server close the connection
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private ServerSocket serverSocket;
    private Main_2 window;

    @BeforeEach
    void openWindow() throws Exception {
        // Connecting sends a channel request first, so this reply must be in place before any test
        // connects.
        replies.put("channel", "{\"US\":[[902.5,1,1],[903.5,2,3]],\"KR\":[[918.0,1,1],[919.0,1,3]]}");
        // Port 0 lets the system choose a free port; the backlog is 1, and the socket is bound to
        // loopback only.
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread server = new Thread(this::serve);
        // As a daemon, the accept loop cannot keep the JVM running.
        server.setDaemon(true);
        server.start();
        Main_2.main(new String[0]);
        // The frame may not be showing yet when main returns, so the test polls for it.
        window = waitFor(() -> (Main_2) Arrays.stream(Frame.getFrames())
                .filter(frame -> frame instanceof Main_2 && frame.isShowing()).findFirst().orElse(null));
    }

    @AfterEach
    void closeWindow() throws Exception {
        // Closing the server socket makes accept throw, which ends the serve loop.
        SwingUtilities.invokeAndWait(window::dispose);
        serverSocket.close();
    }

    private void serve() {
        // Connections are served one after another, never two at once.
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    requests.add(line);
                    String reply = replies.get(JsonParser.parseString(line).getAsJsonObject()
                            .get("operation").getAsString());
                    // A missing reply breaks out of the loop. Try-with-resources then closes the
                    // socket, so the client sees the server drop the link.
                    if (reply == null) {
                        break;
                    }
                    writer.println(reply);
                }
                // This runs both when the client closed the link (readLine returned null) and
                // after the break.
                requests.add(CLOSED);
            } catch (IOException exception) {
                // The server socket was closed after the test.
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T component(String name) {
        try {
            // The names in CONTROLS must match Main_2's private field names, or this throws
            // IllegalStateException.
            Field field = Main_2.class.getDeclaredField(name);
            field.setAccessible(true);
            // The cast is unchecked here, so a wrong type only fails where the caller uses the
            // result.
            return (T) field.get(window);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static <T> T waitFor(Supplier<T> supplier) throws InterruptedException {
        // 200 tries at 50 ms each give up after about ten seconds.
        for (int i = 0; i < 200; i++) {
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }

    /** Clicks on the event thread, closes the modal dialog the click opens and returns its message. */
    private Object clickForDialog(String button, String title) throws Exception {
        // invokeLater is used because a modal dialog keeps doClick from returning until the dialog
        // closes; invokeAndWait would block this thread and the dialog would never be found.
        SwingUtilities.invokeLater(this.<JButton>component(button)::doClick);
        JDialog dialog = waitFor(() -> (JDialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().equals(title))
                .findFirst().orElse(null));
        // A dialog built by JOptionPane holds the pane as its content pane's first component.
        Object message = ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
        SwingUtilities.invokeAndWait(dialog::dispose);
        // This empty task runs only after the rest of the click handler has finished, so later
        // checks see its effects, such as a disconnect.
        SwingUtilities.invokeAndWait(() -> { });
        return message;
    }

    private void typeAddress(int port) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            this.<JTextField>component("ipField").setText("127.0.0.1");
            this.<JTextField>component("portField").setText(String.valueOf(port));
        });
    }

    private void connect() throws Exception {
        typeAddress(serverSocket.getLocalPort());
        // invokeAndWait returns after the handler has finished; the first request must be the
        // channel query.
        SwingUtilities.invokeAndWait(this.<JButton>component("connectButton")::doClick);
        assertEquals("{\"operation\":\"channel\"}", nextRequest());
    }

    private String nextRequest() throws InterruptedException {
        // After ten seconds this returns null, so the assertion fails instead of hanging.
        return requests.poll(10, TimeUnit.SECONDS);
    }

    private List<String> items(String comboBox) {
        JComboBox<?> box = component(comboBox);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < box.getItemCount(); i++) {
            items.add(box.getItemAt(i).toString());
        }
        return items;
    }

    private void select(String comboBox, Object item) throws Exception {
        SwingUtilities.invokeAndWait(() -> this.<JComboBox<?>>component(comboBox).setSelectedItem(item));
    }

    /** Checks that exactly the named controls are enabled. */
    private void assertEnabled(List<String> enabled) {
        for (String control : CONTROLS) {
            // The control's name is the failure message, so a failure shows which control was
            // wrong.
            assertEquals(enabled.contains(control), this.<JComponent>component(control).isEnabled(), control);
        }
    }

    private void assertDisconnected() {
        assertEnabled(List.of("ipField", "portField", "connectButton"));
    }

    /** Checks the connected state: all but address, port, Connect and the named controls are enabled. */
    private void assertConnected(String... disabled) {
        // subList(3, ...) removes ipField, portField and connectButton.
        List<String> enabled = new ArrayList<>(CONTROLS.subList(3, CONTROLS.size()));
        enabled.removeAll(List.of(disabled));
        assertEnabled(enabled);
    }

    /** Picks KR's second channel in AP mode with WPA-PSK, an SSID and a passphrase that have spaces. */
    private void enterSettings() throws Exception {
        // The country is chosen first because choosing it refills the channel list that index 1
        // refers to.
        select("countryComboBox", "KR");
        select("securityComboBox", "WPA-PSK");
        SwingUtilities.invokeAndWait(() -> {
            this.<JComboBox<?>>component("channelComboBox").setSelectedIndex(1);
            this.<JTextField>component("ssidField").setText(" my_ap ");
            this.<JTextField>component("passphraseField").setText(" secret ");
        });
    }

    @Test
    void opensDisconnected() throws Exception {
        // Waiting for queued events lets the window finish setting itself up before the check.
        SwingUtilities.invokeAndWait(() -> { });
        assertDisconnected();
    }

    @Test
    void connectFillsCountriesAndChannels() throws Exception {
        connect();
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(List.of("US", "KR"), items("countryComboBox"));
        // US is the first key in the reply, so its channels are listed first. Each label is built
        // from the first two numbers: [903.5,2,3] gives "903.5MHz/2M".
        assertEquals(List.of("902.5MHz/1M", "903.5MHz/2M"), items("channelComboBox"));
        // With the initial mode and security, only the passphrase field stays disabled among the
        // connected controls.
        assertConnected("passphraseField");
    }

    @Test
    void connectToUnreachableServerFails() throws Exception {
        int port = serverSocket.getLocalPort();
        // With the port closed, the connect attempt is refused.
        serverSocket.close();
        typeAddress(port);
        assertEquals("Connection failed.", clickForDialog("connectButton", "Error"));
        assertDisconnected();
    }

    @Test
    void disconnectClosesTheLink() throws Exception {
        connect();
        SwingUtilities.invokeAndWait(this.<JButton>component("disconnectButton")::doClick);
        // The marker shows that the server saw the link close.
        assertEquals(CLOSED, nextRequest());
        assertDisconnected();
    }

    @Test
    void countryChoiceRefillsChannels() throws Exception {
        connect();
        select("countryComboBox", "KR");
        assertEquals(List.of("918.0MHz/1M", "919.0MHz/1M"), items("channelComboBox"));
    }

    @Test
    void modeAndSecurityEnableChannelAndPassphrase() throws Exception {
        connect();
        select("modeComboBox", "STA");
        select("securityComboBox", "SAE");
        // STA disables the channel choice and SAE enables the passphrase; AP with OPEN reverses
        // both.
        assertConnected("channelComboBox");
        select("modeComboBox", "AP");
        select("securityComboBox", "OPEN");
        assertConnected("passphraseField");
    }

    @Test
    void startSendsSettingsAndShowsStatus() throws Exception {
        replies.put("start", "{\"status\":\"Started my_ap\"}");
        connect();
        enterSettings();
        assertEquals("Started my_ap", clickForDialog("startButton", "Message"));
        // The request is read after the dialog closes; the queue keeps the order in which it
        // arrived.
        assertEquals("{\"operation\":\"start\"," + SETTINGS + "}", nextRequest());
        // WPA-PSK enables the passphrase, so every control except the three address controls is
        // enabled.
        assertConnected();
    }

    @Test
    void stopShowsStatus() throws Exception {
        replies.put("stop", "{\"status\":\"Stopped\"}");
        connect();
        assertEquals("Stopped", clickForDialog("stopButton", "Message"));
        assertEquals("{\"operation\":\"stop\"}", nextRequest());
    }

    @Test
    void statusShowsOneTabPerKey() throws Exception {
        // A null value should appear as N/A, and the tabs follow the key order of the reply.
        replies.put("status", "{\"state\":\"running\",\"channel\":3,\"ssid\":null}");
        connect();
        // The Status dialog's message is the tabbed pane itself, not a string.
        JTabbedPane tabs = (JTabbedPane) clickForDialog("statusButton", "Status");
        assertEquals("{\"operation\":\"status\"}", nextRequest());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            shown.add(tabs.getTitleAt(i) + "=" + ((JTextArea) tabs.getComponentAt(i)).getText());
        }
        assertEquals(List.of("state=running", "channel=3", "ssid=N/A"), shown);
    }

    @Test
    void rebootShowsStatusThenDisconnects() throws Exception {
        replies.put("reboot", "{\"status\":\"Rebooting\"}");
        connect();
        assertEquals("Rebooting", clickForDialog("rebootButton", "Message"));
        assertEquals("{\"operation\":\"reboot\"}", nextRequest());
        // After showing the reboot reply, the client closes the link itself.
        assertEquals(CLOSED, nextRequest());
        assertDisconnected();
    }

    @Test
    void autoStartSendsSettingsAndEnable() throws Exception {
        replies.put("auto_start", "{\"status\":\"Auto-start set\"}");
        connect();
        enterSettings();
        assertEquals("Auto-start set", clickForDialog("autoStartEnableButton", "Message"));
        // enable is appended after the settings, true for the Enable button and false for the
        // Disable button.
        assertEquals("{\"operation\":\"auto_start\"," + SETTINGS + ",\"enable\":true}", nextRequest());
        assertEquals("Auto-start set", clickForDialog("autoStartDisableButton", "Message"));
        assertEquals("{\"operation\":\"auto_start\"," + SETTINGS + ",\"enable\":false}", nextRequest());
    }

    @Test
    void failedExchangeDisconnects() throws Exception {
        // A reply with no status, then a server that closes the link instead of replying.
        replies.put("start", "{\"state\":\"running\"}");
        connect();
        // The start reply has no status field, which the window treats as a failure: it shows an
        // error and drops the link.
        assertEquals("Communication failed. Try reconnecting.", clickForDialog("startButton", "Error"));
        assertDisconnected();
        // Only the operation is checked because the settings here are the window's defaults.
        assertEquals("start", JsonParser.parseString(nextRequest()).getAsJsonObject().get("operation").getAsString());
        assertEquals(CLOSED, nextRequest());
        // Reconnecting must work after the failure. Stop has no reply, so the server closes the
        // link, and the read reaches end of stream and fails the same way.
        connect();
        assertEquals("Communication failed. Try reconnecting.", clickForDialog("stopButton", "Error"));
        assertDisconnected();
    }
}
