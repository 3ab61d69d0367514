package Main;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The TCP link to the Start Wizard server: each request and each reply is one JSON object on one
 * UTF-8 line.
 */
public class Connection {

    private Socket socket;
    private BufferedReader reader;
    private Writer writer;

    /**
     * Returns false instead of throwing when the server cannot be reached, so the caller can show
     * its own message.
     */
    public boolean connect(String ip, int port) {
        try {
            socket = new Socket(ip, port);
            // The reader and writer fix UTF-8 so both ends agree on the encoding whatever the
            // platform default is.
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException | IllegalArgumentException exception) {
            // This closes a socket that opened before a stream failed, and clears the fields so
            // isConnected reports false.
            disconnect();
            return false;
        }
    }

    /**
     * Throws UncheckedIOException when the link breaks, including when the server closes it before
     * it replies, so callers never get a null reply.
     */
    public String query(String request) {
        try {
            writer.write(request + "\n");
            // Without the flush the request can stay buffered while readLine blocks waiting for a
            // reply.
            writer.flush();
            String response = reader.readLine();
            // readLine returns null at end of stream.
            if (response == null) {
                throw new EOFException("The server closed the connection.");
            }
            return response;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    // Safe to call when not connected, since the error paths call it after any failure.
    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException exception) {
                // The socket is dropped either way.
            }
        }
        // The fields are cleared even when close throws, so the object is always left
        // disconnected.
        socket = null;
        reader = null;
        writer = null;
    }

    public boolean isConnected() {
        return socket != null;
    }
}
