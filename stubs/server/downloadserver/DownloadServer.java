/*
 * Stand-in for the app's download server, which can't be had here: HTTPS on 127.0.0.1:443 serving a folder.
 * /bins/master/bor/<arch>/<name> is the file <arch>/<name>; /bins/master/bor/<arch>/manifest is computed from
 * the files in <arch>/: one entry for each busybox file (named by its version, all files but "reboot"),
 * versions ascending, each with the CRC32 in hex of that file and of <arch>/reboot, and the arch.
 */
package downloadserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DownloadServer implements AutoCloseable {

    private static final String PREFIX = "/bins/master/bor/";

    private final File root;
    private final HttpsServer server;

    /** Serves root with the key in keyStore (its password and the key's are the same). */
    public DownloadServer(File root, File keyStore, String password) throws Exception {
        this.root = root;
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keyStore, password.toCharArray()), password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        byte[] body = null;
        if (parts.length == 2) {
            File dir = new File(root, parts[0]);
            File file = new File(dir, parts[1]);
            if (parts[1].equals("manifest")) {
                body = manifest(dir);
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] manifest(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        List<String> versions = new ArrayList<>();
        for (File file : files) {
            if (!file.getName().equals("reboot")) {
                versions.add(file.getName());
            }
        }
        versions.sort(DownloadServer::compareVersions);
        List<Map<String, String>> entries = new ArrayList<>();
        for (String version : versions) {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("version", version);
            entry.put("arch", dir.getName());
            entry.put("busybox_checksum", crc(new File(dir, version)));
            entry.put("reboot_checksum", crc(new File(dir, "reboot")));
            entries.add(entry);
        }
        return new Gson().toJson(entries).getBytes("UTF-8");
    }

    private static String crc(File file) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return Long.toHexString(crc.getValue());
    }

    /** Compares the numbers in two version names, part by part; a name with more parts is the newer. */
    private static int compareVersions(String a, String b) {
        Matcher ma = Pattern.compile("\\d+").matcher(a);
        Matcher mb = Pattern.compile("\\d+").matcher(b);
        while (true) {
            boolean hasA = ma.find();
            boolean hasB = mb.find();
            if (!hasA || !hasB) {
                return Boolean.compare(hasA, hasB);
            }
            int c = Long.compare(Long.parseLong(ma.group()), Long.parseLong(mb.group()));
            if (c != 0) {
                return c;
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
