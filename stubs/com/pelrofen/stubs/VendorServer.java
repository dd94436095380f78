/*
 * Stand-in for the SDK vendor's HTTPS servers, which can't be reached here: the licence server for
 * open-API keys (it refuses every key), engine and template updates, usage reports and precise
 * (cloud) recognition. It listens on 127.0.0.1:443; stubs/hosts points the vendor's server names
 * there and stubs/vendor.p12 holds its certificate, both passed to the test JVM by the pom, which
 * also registers this class as a JUnit listener, so it starts once per JVM before any test.
 *
 * Updates: where the folder named by the system property vendor.updates holds libBCREngine.so or
 * template.dat, the update check offers them and serves them under /updates/ (or offers them under
 * the base URL in the system property vendor.updates.url).
 */
package com.pelrofen.stubs;

import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.pelrofen.nativelib.BCREngine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class VendorServer extends RunListener {
    public static final String UPDATES = "vendor.updates";
    public static final String UPDATES_URL = "vendor.updates.url";
    static final String LIB = "libBCREngine.so";
    static final String TEMPLATE = "template.dat";
    private static final Map<Integer, String> VCF = Map.ofEntries(
            Map.entry(BCREngine.AttrbStyle_NAME, "FN:"), Map.entry(BCREngine.AttrbStyle_MOBILE, "TEL;TYPE=CELL:"),
            Map.entry(BCREngine.AttrbStyle_WORKTEL, "TEL;TYPE=WORK:"), Map.entry(BCREngine.AttrbStyle_HOMETEL, "TEL;TYPE=HOME:"),
            Map.entry(BCREngine.AttrbStyle_FAX, "TEL;TYPE=FAX:"), Map.entry(BCREngine.AttrbStyle_EMAIL, "EMAIL:"),
            Map.entry(BCREngine.AttrbStyle_WEB, "URL:"), Map.entry(BCREngine.AttrbStyle_JOBTITLE, "TITLE:"),
            Map.entry(BCREngine.AttrbStyle_COMPANY, "ORG:"), Map.entry(BCREngine.AttrbStyle_DEPARTMENT, "ORG:;"),
            Map.entry(BCREngine.AttrbStyle_ADDRESS, "ADR:;;"), Map.entry(BCREngine.AttrbStyle_NOTE, "NOTE:"));
    private static HttpsServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", VendorServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("vendor server: " + exchange.getRequestMethod() + " " + path);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String folder = System.getProperty(UPDATES);
        byte[] answer = new byte[0];
        int status = 200;
        switch (path) {
            case "/bcr/BCRSDK_Update_Usage_2":
                // the licence server: app key error, whatever the key
                answer = "{\"error\":102}".getBytes(StandardCharsets.UTF_8);
                break;
            case "/app/query_updates2":
                offer(exchange, folder, LIB, "X-IS-LIB-UPDATE-URL");
                offer(exchange, folder, TEMPLATE, "X-IS-SDK-TMPLT-UPDATE-URL");
                break;
            case "/bcr/BCR_VCF3":
                answer = vcard(body).getBytes(StandardCharsets.UTF_8);
                break;
            case "/OpenApi/BCRSDK_Statistic":
                break;
            case "/updates/" + LIB:
            case "/updates/" + TEMPLATE:
                File file = new File(folder == null ? "" : folder, path.substring("/updates/".length()));
                if (file.isFile()) {
                    answer = Files.readAllBytes(file.toPath());
                } else {
                    status = 404;
                }
                break;
            default:
                status = 404;
                break;
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static void offer(HttpExchange exchange, String folder, String name, String header) {
        if (folder != null && new File(folder, name).isFile()) {
            exchange.getResponseHeaders().add(header, System.getProperty(UPDATES_URL, "https://download.example/updates/") + name);
        }
    }

    /** The contact in the posted card image as vCard text; empty when none can be read. */
    private static String vcard(byte[] image) throws IOException {
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
        if (picture == null) {
            return "";
        }
        StringBuilder vcf = new StringBuilder();
        for (Map.Entry<Integer, String> field : CardReader.fields(CardReader.decode(new BufferedImageLuminanceSource(picture)))) {
            vcf.append(VCF.get(field.getKey())).append(field.getValue().replace("\\", "\\\\")
                    .replace(";", "\\;").replace(",", "\\,")).append("\r\n");
        }
        return vcf.length() == 0 ? "" : "BEGIN:VCARD\r\nVERSION:3.0\r\n" + vcf + "END:VCARD\r\n";
    }
}
