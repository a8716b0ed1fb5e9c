package com.welletec.devocionales.cristianos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the podcast's media host, which can't be had here: a small HTTP server on
 * 127.0.0.1 serving the sample episodes GET /episodes/1.wav, /2.wav and /3.wav as small WAV files
 * it makes itself (PCM 16-bit mono 8 kHz, a 3 second tone of a different pitch per episode), and
 * 404 for anything else. Port: system property podcast.host.port (default 8765, 0 = any free one).
 */
public class PodcastHost {
    private static final int SAMPLE_RATE = 8000;
    private static final int SECONDS = 3;
    private static final double[] PITCHES = {440.0, 554.37, 659.25};

    private final int requestedPort;
    private HttpServer server;

    public PodcastHost() {
        this(Integer.getInteger("podcast.host.port", 8765));
    }

    public PodcastHost(int port) {
        requestedPort = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The port actually bound (the ephemeral one when 0 was asked for). */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int episode = 0;
        for (int i = 1; i <= PITCHES.length; i++) {
            if (path.equals("/episodes/" + i + ".wav")) {
                episode = i;
            }
        }
        if (episode == 0 || !"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = wav(PITCHES[episode - 1]);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A RIFF/WAVE file holding a sine tone at the given pitch. */
    static byte[] wav(double pitch) {
        int samples = SAMPLE_RATE * SECONDS;
        int dataSize = samples * 2;
        byte[] b = new byte[44 + dataSize];
        putAscii(b, 0, "RIFF");
        putInt(b, 4, 36 + dataSize, 4);
        putAscii(b, 8, "WAVEfmt ");
        putInt(b, 16, 16, 4);            // fmt chunk size
        putInt(b, 20, 1, 2);             // PCM
        putInt(b, 22, 1, 2);             // mono
        putInt(b, 24, SAMPLE_RATE, 4);
        putInt(b, 28, SAMPLE_RATE * 2, 4); // byte rate
        putInt(b, 32, 2, 2);             // block align
        putInt(b, 34, 16, 2);            // bits per sample
        putAscii(b, 36, "data");
        putInt(b, 40, dataSize, 4);
        for (int i = 0; i < samples; i++) {
            double v = 0.5 * Math.sin(2 * Math.PI * pitch * i / SAMPLE_RATE);
            putInt(b, 44 + i * 2, (int) Math.round(v * Short.MAX_VALUE), 2);
        }
        return b;
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    /** Little-endian. */
    private static void putInt(byte[] b, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
