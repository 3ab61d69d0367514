/*
 * Runs a Swing window that drives a remote start-wizard server over a Connection by sending one
 * JSON request per button and reading back a JSON reply. Connect fetches the per-country channel
 * table, which then fills the country and channel combo boxes. Start and auto-start send the
 * current mode, security, country, SSID, channel index and passphrase, while stop, status and
 * reboot send only an operation name. Every handler ends with resetControl, which derives which
 * controls are enabled from the connection state and the mode and security choices. Any exception
 * during a request closes the connection.
 */
package Main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Main_2 extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * Shown in the window title.
     */
    private static final String VERSION = "v1.0";

    /**
     * Both the combo-box items and the exact strings sent as "mode" and "security"; resetControl
     * compares the selections against AP and OPEN.
     */
    private static final String AP = "AP";
    private static final String STA = "STA";
    private static final String OPEN = "OPEN";
    private static final String WPA_PSK = "WPA-PSK";
    private static final String OWE = "OWE";
    private static final String SAE = "SAE";

    private JPanel topPanel = new JPanel(new GridLayout(1, 2));

    private JPanel ipPortPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private JTextField ipField = new JTextField(10);
    private JLabel colonLabel = new JLabel(":");
    private JTextField portField = new JTextField(6);

    private JPanel connectionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private JButton connectButton = new JButton("Connect");
    private JButton disconnectButton = new JButton("Disconnect");

    private JPanel leftPanel = new JPanel(new GridLayout(2, 1));
    private JComboBox<String> modeComboBox = new JComboBox<>();
    private JComboBox<String> securityComboBox = new JComboBox<>();

    private JPanel centerPanel = new JPanel(new GridLayout(2, 1));
    private JPanel centerRowPanel1 = new JPanel(new GridLayout(1, 2));
    private JPanel passphrasePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private JTextField passphraseField = new JTextField(12);
    private JPanel centerRowPanel2 = new JPanel(new GridLayout(1, 2));
    private JPanel ssidPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private JTextField ssidField = new JTextField(12);
    private JComboBox<String> countryComboBox = new JComboBox<>();
    private JComboBox<Channel> channelComboBox = new JComboBox<>();

    private JPanel bottomPanel = new JPanel(new GridLayout(2, 1));
    private JPanel operationPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private JButton startButton = new JButton("Start");
    private JButton stopButton = new JButton("Stop");
    private JButton statusButton = new JButton("Status");
    private JButton rebootButton = new JButton("Reboot");

    private JPanel autoStartPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private JButton autoStartEnableButton = new JButton("Enable");
    private JButton autoStartDisableButton = new JButton("Disable");

    /**
     * Shared by every handler; its isConnected result decides most of what resetControl enables.
     */
    private Connection connection = new Connection();
    /**
     * Filled by connect, then read by the country listener whenever the country selection changes.
     */
    private ChannelTable channelTable = new ChannelTable();

    public Main_2() {
        setTitle("NRC Start Wizard " + VERSION);
        setLayout(new BorderLayout());
        setResizable(false);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        ipPortPanel.add(ipField);
        ipPortPanel.add(colonLabel);
        ipPortPanel.add(portField);

        topPanel.add(ipPortPanel);
        connectionPanel.add(connectButton);
        connectionPanel.add(disconnectButton);
        topPanel.add(connectionPanel);
        add(topPanel, BorderLayout.NORTH);

        leftPanel.add(modeComboBox);
        leftPanel.add(securityComboBox);
        add(leftPanel, BorderLayout.WEST);

        centerRowPanel1.add(ssidPanel);
        centerRowPanel1.add(countryComboBox);
        centerPanel.add(centerRowPanel1);

        ssidPanel.add(ssidField);

        passphrasePanel.add(passphraseField);
        centerRowPanel2.add(passphrasePanel);
        centerRowPanel2.add(channelComboBox);
        centerPanel.add(centerRowPanel2);
        add(centerPanel, BorderLayout.CENTER);


        operationPanel.add(startButton);
        operationPanel.add(stopButton);
        operationPanel.add(statusButton);
        operationPanel.add(rebootButton);
        bottomPanel.add(operationPanel);

        autoStartPanel.add(autoStartEnableButton);
        autoStartPanel.add(autoStartDisableButton);
        bottomPanel.add(autoStartPanel);
        add(bottomPanel, BorderLayout.SOUTH);

        // Prefilled defaults that the user can edit before connecting.
        ipField.setText("172.16.73.94");
        portField.setText("12347");
        ssidField.setText("halow_demo");

        // Adding the first item to an empty JComboBox selects it, so mode and security always have
        // a selection before resetControl reads them; their listeners are attached later, so these
        // calls trigger nothing.
        modeComboBox.addItem(AP);
        modeComboBox.addItem(STA);

        securityComboBox.addItem(OPEN);
        securityComboBox.addItem(WPA_PSK);
        securityComboBox.addItem(OWE);
        securityComboBox.addItem(SAE);

        ipPortPanel.setBorder(BorderFactory.createTitledBorder("Start Wizard Server IP/Port"));
        connectionPanel.setBorder(BorderFactory.createTitledBorder("Connection"));
        modeComboBox.setBorder(BorderFactory.createTitledBorder("Mode"));
        securityComboBox.setBorder(BorderFactory.createTitledBorder("Security"));
        ssidPanel.setBorder(BorderFactory.createTitledBorder("SSID"));
        countryComboBox.setBorder(BorderFactory.createTitledBorder("Country"));
        channelComboBox.setBorder(BorderFactory.createTitledBorder("Channel"));
        passphrasePanel.setBorder(BorderFactory.createTitledBorder("Passphrase"));
        operationPanel.setBorder(BorderFactory.createTitledBorder("Operation"));
        autoStartPanel.setBorder(BorderFactory.createTitledBorder("Auto-Start on Reboot"));

        // A port that is not a number, or a channel reply that cannot be read, fails the connect:
        // the link is closed and the controls are reset to the disconnected state.
        connectButton.addActionListener(e -> {
            try {
                connect();
            } catch (Exception exception) {
                displayErrorMessage("Connection failed.");
                disconnect();
            }
            // Runs on success and failure alike, so the controls always match the state after the
            // attempt.
            resetControl();
        });

        disconnectButton.addActionListener(e -> {
            disconnect();
            resetControl();
        });

        // Also fires when connect repopulates the country list, so the first country's channels
        // appear without user action.
        countryComboBox.addActionListener(e -> {
            String selectedCountry = getSelectedItem(countryComboBox);
            // removeAllItems leaves the box with no selection, which reaches here as null.
            if (selectedCountry == null) {
                return; // No country selected
            }
            channelComboBox.removeAllItems();
            // The country came from channelTable itself, so the lookup finds a list here.
            List<Channel> channelList = channelTable.getChannelList(selectedCountry);
            for (Channel channel : channelList) {
                channelComboBox.addItem(channel);
            }
            resetControl();
        });

        // Changing mode or security only updates which controls are enabled.
        modeComboBox.addActionListener(e -> resetControl());
        securityComboBox.addActionListener(e -> resetControl());


        startButton.addActionListener(e -> {
            try {
                start();
            } catch (Exception exception) {
                displayErrorMessage("Communication failed. Try reconnecting.");
                disconnect();
            }
            resetControl();
        });

        stopButton.addActionListener(e -> {
            try {
                stop();
            } catch (Exception exception) {
                displayErrorMessage("Communication failed. Try reconnecting.");
                disconnect();
            }
            resetControl();
        });

        statusButton.addActionListener(e -> {
            try {
                status();
            } catch (Exception exception) {
                displayErrorMessage("Communication failed. Try reconnecting.");
                disconnect();
            }
            resetControl();
        });

        rebootButton.addActionListener(e -> {
            try {
                reboot();
                // After the reboot request is answered the link is closed as well, so the user
                // must connect again.
                disconnect();
            } catch (Exception exception) {
                displayErrorMessage("Communication failed. Try reconnecting.");
                disconnect();
            }
            resetControl();
        });

        autoStartEnableButton.addActionListener(e -> {
            try {
                autoStart(true);
            } catch (Exception exception) {
                displayErrorMessage("Communication failed. Try reconnecting.");
                disconnect();
            }
            resetControl();
        });

        autoStartDisableButton.addActionListener(e -> {
            try {
                autoStart(false);
            } catch (Exception exception) {
                displayErrorMessage("Communication failed. Try reconnecting.");
                disconnect();
            }
            resetControl();
        });


        pack();
        setLocationRelativeTo(null);
        resetControl();
    }

    /**
     * Returns null when nothing is selected (index -1) instead of reading an item.
     */
    private static <T> T getSelectedItem(JComboBox<T> comboBox) {
        int selectedIndex = comboBox.getSelectedIndex();
        if (selectedIndex == -1) {
            return null;
        }
        return comboBox.getItemAt(selectedIndex);
    }

    private void displayMessage(Object message) {
        JOptionPane.showMessageDialog(this, message, "Message", JOptionPane.PLAIN_MESSAGE, null);
    }

    /**
     * Differs from displayMessage only in the dialog title.
     */
    private void displayErrorMessage(Object message) {
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.PLAIN_MESSAGE, null);
    }

    /**
     * A non-numeric port makes parseInt throw before any connection attempt; the Connect handler
     * reports it as a failed connection.
     */
    private void connect() {

        String ip = ipField.getText().trim();
        int port = Integer.parseInt(portField.getText().trim());

        // A refused connection shows its own message and returns normally, so the Connect
        // handler's catch and disconnect are not reached.
        if (!connection.connect(ip, port)) {
            displayErrorMessage("Connection failed.");
            return;
        }

        JsonObject channelRequest = new JsonObject();
        channelRequest.addProperty("operation", "channel");
        // Sends {"operation":"channel"}; the reply must parse to a JSON object in the form
        // ChannelTable.update reads.
        String channelResponseText = connection.query(channelRequest.toString());
        System.out.println(channelResponseText);
        JsonObject channelResponse = JsonParser.parseString(channelResponseText).getAsJsonObject();
        // The table is updated before the country box is refilled, because each addItem can fire
        // the country listener, which reads the table.
        channelTable.update(channelResponse);
        countryComboBox.removeAllItems();
        // Cleared after the country box, so no channel entries remain from the previous connection
        // once the countries are refilled.
        channelComboBox.removeAllItems();
        for (String country : channelTable) {
            countryComboBox.addItem(country);
        }
        repaint();
    }

    private void disconnect() {
        connection.disconnect();
    }

    /**
     * Builds the request from the current selections; with no channel selected, getChannelIndex is
     * called on null and throws, which the Start handler treats as a communication failure.
     */
    private void start() {

        JsonObject startRequest = new JsonObject();
        startRequest.addProperty("operation", "start");
        startRequest.addProperty("mode", getSelectedItem(modeComboBox));
        startRequest.addProperty("security", getSelectedItem(securityComboBox));
        startRequest.addProperty("country_code", getSelectedItem(countryComboBox));
        startRequest.addProperty("ssid", ssidField.getText().trim());
        // Only the channel index is sent, e.g. a channel with index 5 becomes "channel":5.
        startRequest.addProperty("channel", getSelectedItem(channelComboBox).getChannelIndex());
        // Sent untrimmed and even when OPEN is selected and the field is disabled; the SSID, by
        // contrast, is trimmed.
        startRequest.addProperty("passphrase", passphraseField.getText());
        String startResponseText = connection.query(startRequest.toString());
        System.out.println(startResponseText);
        JsonObject startResponse = JsonParser.parseString(startResponseText).getAsJsonObject();
        // The reply must carry a "status" value readable as a string; if the key is missing, get
        // returns null and the call throws.
        displayMessage(startResponse.get("status").getAsString());
    }

    private void stop() {
        JsonObject stopRequest = new JsonObject();
        stopRequest.addProperty("operation", "stop");
        String stopResponseText = connection.query(stopRequest.toString());
        System.out.println(stopResponseText);
        JsonObject stopResponse = JsonParser.parseString(stopResponseText).getAsJsonObject();
        displayMessage(stopResponse.get("status").getAsString());
    }

    /**
     * Sends the same fields as start plus the enable flag, so the auto-start settings match what
     * Start would use.
     */
    private void autoStart(boolean enable) {

        JsonObject autoStartRequest = new JsonObject();
        autoStartRequest.addProperty("operation", "auto_start");
        autoStartRequest.addProperty("mode", getSelectedItem(modeComboBox));
        autoStartRequest.addProperty("security", getSelectedItem(securityComboBox));
        autoStartRequest.addProperty("country_code", getSelectedItem(countryComboBox));
        autoStartRequest.addProperty("ssid", ssidField.getText().trim());
        autoStartRequest.addProperty("channel", getSelectedItem(channelComboBox).getChannelIndex());
        autoStartRequest.addProperty("passphrase", passphraseField.getText());
        autoStartRequest.addProperty("enable", enable);
        String autoStartResponseText = connection.query(autoStartRequest.toString());
        System.out.println(autoStartResponseText);
        JsonObject autoStartResponse = JsonParser.parseString(autoStartResponseText).getAsJsonObject();
        displayMessage(autoStartResponse.get("status").getAsString());
    }

    private void status() {
        JsonObject statusRequest = new JsonObject();
        statusRequest.addProperty("operation", "status");
        String statusResponseText = connection.query(statusRequest.toString());
        System.out.println(statusResponseText);
        JsonObject statusResponse = JsonParser.parseString(statusResponseText).getAsJsonObject();
        JTabbedPane statusPane = new JTabbedPane();

        // One read-only tab per reply key, holding that key's value as text; a JSON null shows as
        // "N/A".
        for (String key : statusResponse.keySet()) {

            JTextArea textArea = new JTextArea();
            textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            textArea.setEditable(false);
            JsonElement element = statusResponse.get(key);
            textArea.setText(element.isJsonNull() ? "N/A" : element.getAsString());
            statusPane.add(key, textArea);
        }

        // The tabbed pane itself is the dialog message, so all keys appear in one modal window.
        JOptionPane.showMessageDialog(this, statusPane, "Status", JOptionPane.PLAIN_MESSAGE, null);
    }

    private void reboot() {

        JsonObject rebootRequest = new JsonObject();
        rebootRequest.addProperty("operation", "reboot");
        String rebootResponseText = connection.query(rebootRequest.toString());
        System.out.println(rebootResponseText);
        JsonObject rebootResponse = JsonParser.parseString(rebootResponseText).getAsJsonObject();
        displayMessage(rebootResponse.get("status").getAsString());
    }

    /**
     * Computes enablement from three inputs: the connection state, whether AP is selected and
     * whether OPEN is selected. It relies on mode and security always having a selection, which
     * the constructor ensures. Connected in STA with WPA-PSK, for example, disables the channel
     * box and enables the passphrase.
     */
    private void resetControl() {
        boolean connected = connection.isConnected();
        boolean apSelected = modeComboBox.getSelectedItem().equals(AP);
        boolean openSelected = securityComboBox.getSelectedItem().equals(OPEN);

        // Address, port and Connect are editable only while disconnected; Disconnect is enabled
        // only while connected.
        ipField.setEnabled(!connected);
        portField.setEnabled(!connected);
        connectButton.setEnabled(!connected);
        disconnectButton.setEnabled(connected);

        modeComboBox.setEnabled(connected);
        // In Swing, setEnabled on a panel does not reach its children, so each panel and its field
        // or buttons are set separately.
        ssidPanel.setEnabled(connected);
        ssidField.setEnabled(connected);
        securityComboBox.setEnabled(connected);
        countryComboBox.setEnabled(connected);
        // A channel is chosen only in AP mode; in STA mode the box is disabled, but start and
        // autoStart still read its selection.
        channelComboBox.setEnabled(connected && apSelected);
        passphrasePanel.setEnabled(connected && !openSelected);
        // A passphrase applies only to the non-open security types.
        passphraseField.setEnabled(connected && !openSelected);

        autoStartPanel.setEnabled(connected);
        autoStartEnableButton.setEnabled(connected);
        autoStartDisableButton.setEnabled(connected);

        operationPanel.setEnabled(connected);
        startButton.setEnabled(connected);
        stopButton.setEnabled(connected);
        statusButton.setEnabled(connected);
        rebootButton.setEnabled(connected);
    }

    public static void main(String[] args) {
        // Builds and shows the window on the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            Main_2 main = new Main_2();
            main.setVisible(true);
        });
    }
}
