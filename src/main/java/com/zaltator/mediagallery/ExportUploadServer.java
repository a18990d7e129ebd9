/*
 * Runs a small HTTP server on the loopback interface that accepts one uploaded file body per armed
 * token and writes it to a chosen destination. The caller first calls ensureStarted and reads the
 * port from getPort, then calls arm with the output file and hands the returned token to the
 * uploader. Each connection is handled on its own daemon thread, which checks the method, the
 * Bearer token and Content-Length before streaming the body into the armed file. The success flag
 * and last error are shared across handler threads, and the caller reads them through
 * consumeWriteSuccess and getLastError.
 */
package com.zaltator.mediagallery;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** Token-gated PUT/POST upload server bound to localhost. */
final class ExportUploadServer {
    /**
     * Guards token and destFile as a pair, so a handler never sees the token from one arm call
     * with the file from another.
     */
    private final Object armLock = new Object();
    /**
     * Set only after a body is fully written and synced; it is cleared by arm, by any handler
     * failure and by consumeWriteSuccess.
     */
    private final AtomicBoolean wroteOk = new AtomicBoolean(false);

    private ServerSocket serverSocket;
    private Thread acceptThread;
    private String token;
    private File destFile;
    /**
     * Holds the message of the most recent handler exception, which may itself be null. It is
     * volatile because handler threads write it and the caller reads it.
     */
    private volatile String lastError;

    /**
     * Idempotent while the socket is open; a closed or never-created socket makes it bind a fresh
     * one and start a new accept thread.
     */
    synchronized void ensureStarted() throws IOException {
        if (serverSocket != null && !serverSocket.isClosed()) {
            return;
        }
        serverSocket = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(this::acceptLoop, "zaltator-export-upload");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * Returns -1 before the first ensureStarted call.
     */
    synchronized int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : -1;
    }

    /**
     * The token is a random UUID with its hyphens removed, giving 32 hex characters. It stays
     * valid for repeated uploads until the next arm call replaces it.
     */
    String arm(File outputFile) {
        String newToken = UUID.randomUUID().toString().replace("-", "");
        synchronized (armLock) {
            this.token = newToken;
            this.destFile = outputFile;
            wroteOk.set(false);
            lastError = null;
        }
        return newToken;
    }

    /**
     * Reports true at most once per successful write, because it resets the flag as it reads it.
     */
    boolean consumeWriteSuccess() {
        return wroteOk.getAndSet(false);
    }

    private void acceptLoop() {
        while (serverSocket != null && !serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread clientThread = new Thread(() -> handleClient(client), "zaltator-export-put");
                clientThread.setDaemon(true);
                clientThread.start();
            } catch (SocketException se) {
                // A SocketException, which is what accept throws once the socket is closed, ends
                // the loop. Other I/O errors are dropped and accepting continues.
                return;
            } catch (IOException ignored) {
            }
        }
    }

    private void handleClient(Socket client) {
        try (Socket s = client;
             InputStream in = new BufferedInputStream(s.getInputStream());
             OutputStream out = new BufferedOutputStream(s.getOutputStream())) {

            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                writeResponse(out, 400, "Empty request");
                return;
            }

            // Only the first space-separated token of the request line is used, upper-cased, so
            // "put /x HTTP/1.1" is treated as PUT.
            String method = requestLine.split(" ")[0].toUpperCase(Locale.US);
            String authorization = null;
            long contentLength = -1L;

            String headerLine;
            // Headers are read up to the blank line that ends them, so the input stream is left
            // positioned at the first body byte.
            while ((headerLine = readLine(in)) != null && !headerLine.isEmpty()) {
                int colon = headerLine.indexOf(':');
                // Lines with no colon, or with a colon at position 0, have no header name and are
                // skipped.
                if (colon <= 0) {
                    continue;
                }
                String name = headerLine.substring(0, colon).trim().toLowerCase(Locale.US);
                String value = headerLine.substring(colon + 1).trim();
                if ("authorization".equals(name)) {
                    authorization = value;
                } else if ("content-length".equals(name)) {
                    try {
                        // A missing or unparsable value leaves -1, which later produces 411.
                        contentLength = Long.parseLong(value);
                    } catch (NumberFormatException ignored) {
                        contentLength = -1L;
                    }
                }
            }

            // OPTIONS gets 204 with the CORS headers from writeResponse, before any token check.
            if ("OPTIONS".equals(method)) {
                writeResponse(out, 204, null);
                return;
            }

            File targetFile;
            String expectedToken;
            synchronized (armLock) {
                targetFile = destFile;
                expectedToken = token;
            }

            // The method check comes before the armed and token checks, so an unsupported method
            // gets 405 even when nothing is armed.
            if (!"PUT".equals(method) && !"POST".equals(method)) {
                writeResponse(out, 405, "Method not allowed");
                return;
            }
            if (expectedToken == null || targetFile == null) {
                writeResponse(out, 409, "No export armed");
                return;
            }
            String expectedAuth = "Bearer " + expectedToken;
            // The comparison is exact and case-sensitive: "Bearer " plus the token, with nothing
            // else.
            if (authorization == null || !authorization.equals(expectedAuth)) {
                writeResponse(out, 401, "Unauthorized");
                return;
            }
            if (contentLength < 0) {
                writeResponse(out, 411, "Content-Length required");
                return;
            }

            // Truncates the file and then reads exactly contentLength bytes. For example, 150000
            // bytes arrive as reads of at most 65536, 65536 and 18928. A length of 0 leaves an
            // empty file and still counts as success.
            try (FileOutputStream fileOut = new FileOutputStream(targetFile, false)) {
                byte[] buf = new byte[64 * 1024];
                long remaining = contentLength;
                while (remaining > 0) {
                    // The cast cannot overflow because the minimum is at most 65536.
                    int read = in.read(buf, 0, (int) Math.min(buf.length, remaining));
                    if (read < 0) {
                        throw new IOException("Unexpected end of stream");
                    }
                    fileOut.write(buf, 0, read);
                    remaining -= read;
                }
                // Forces the data to disk before success is reported.
                fileOut.getFD().sync();
            } catch (IOException writeError) {
                // Answered while the connection is still open; the catch below records the error.
                try {
                    writeResponse(out, 500, "Write failed");
                } catch (IOException ignored) {
                }
                throw writeError;
            }

            // The flag is set and any waiters on armLock are woken before the 204 response goes
            // out.
            wroteOk.set(true);
            synchronized (armLock) {
                armLock.notifyAll();
            }
            writeResponse(out, 204, null);
        } catch (Exception e) {
            lastError = e.getMessage();
            wroteOk.set(false);
            try {
                writeResponse(client.getOutputStream(), 500, "Write failed");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads bytes up to a newline and drops a single trailing CR. For example, "Host: a\r\n"
     * yields "Host: a". Each byte is mapped directly to one char.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder(128);
        int prev = -1;
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                if (prev == '\r' && sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                }
                return sb.toString();
            }
            sb.append((char) b);
            prev = b;
            // Caps a line at 8192 characters so an endless header cannot grow memory without
            // bound.
            if (sb.length() > 8192) {
                throw new IOException("Header line too long");
            }
        }
        // At end of stream, returns null only if nothing was read. A final line with no newline is
        // still returned.
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Statuses not listed in the switch, such as 500, get the reason "Error".
     */
    private static void writeResponse(OutputStream out, int status, String body) throws IOException {
        String reason;
        switch (status) {
            case 204:
                reason = "No Content";
                break;
            case 400:
                reason = "Bad Request";
                break;
            case 401:
                reason = "Unauthorized";
                break;
            case 405:
                reason = "Method Not Allowed";
                break;
            case 409:
                reason = "Conflict";
                break;
            case 411:
                reason = "Length Required";
                break;
            default:
                reason = "Error";
                break;
        }
        // Content-Length counts UTF-8 bytes, not characters, while the head is sent as ASCII.
        byte[] payload = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        head.append("Content-Length: ").append(payload.length).append("\r\n");
        head.append("Connection: close\r\n");
        head.append("Access-Control-Allow-Origin: *\r\n");
        head.append("Access-Control-Allow-Headers: Authorization, Content-Type\r\n");
        head.append("Access-Control-Allow-Methods: PUT, POST, OPTIONS\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
        if (payload.length > 0) {
            out.write(payload);
        }
        out.flush();
    }

    String getLastError() {
        return lastError;
    }
}
