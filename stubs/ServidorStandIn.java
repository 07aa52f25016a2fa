/*
 * Stand-in for the carrier's two servers, which can't be had here: services.example
 * (/api/services/app.php: login, viaje, inicioviaje, finviaje) and tracker.example
 * (/api/services/servicios.php: cliente, factura). It listens with HTTPS on 127.0.0.1:443, answers
 * from stubs/datos.txt and keeps the captures that it records in memory while it runs.
 * By itself, from the project's root, once `mvn generate-sources` has made its certificate:
 *   java stubs/ServidorStandIn.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ServidorStandIn {

    static final String DATOS = "stubs/datos.txt", LLAVES = "target/stub.p12";
    static final char[] CLAVE = "appservices".toCharArray();

    /** The lines of DATOS, split at |: E employees, V trips, C clients, F invoices. */
    static final List<String[]> registros = new ArrayList<>();
    /** Per trip, the captures recorded as [text, detail]. */
    static final Map<String, List<String[]>> capturas = new HashMap<>();
    static HttpsServer servidor;

    public static void main(String[] args) throws Exception {
        iniciar();
    }

    /** Starts the server once; later calls find it running. */
    public static synchronized void iniciar() throws Exception {
        if (servidor != null) return;
        for (String linea : Files.readAllLines(Paths.get(DATOS), UTF_8)) {
            if (!linea.isEmpty() && !linea.startsWith("#")) registros.add(linea.split("\\|"));
        }
        KeyStore llaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(LLAVES)) {
            llaves.load(in, CLAVE);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(llaves, CLAVE);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/api/services/app.php", e -> responder(e, "login viaje inicioviaje finviaje"));
        servidor.createContext("/api/services/servicios.php", e -> responder(e, "cliente factura"));
        servidor.start();
    }

    static void responder(HttpExchange e, String servicios) throws IOException {
        Map<String, String> p = new HashMap<>();
        String consulta = e.getRequestURI().getRawQuery();
        for (String par : consulta == null ? new String[0] : consulta.split("&")) {
            String[] kv = par.split("=", 2);
            p.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        String web = p.getOrDefault("web", "");
        if (!Arrays.asList(servicios.split(" ")).contains(web)) {
            e.sendResponseHeaders(404, -1);
            e.close();
            return;
        }
        byte[] cuerpo = respuesta(web, p).getBytes(UTF_8);
        e.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    static synchronized String respuesta(String web, Map<String, String> p) {
        switch (web) {
            case "login": {
                String emp = p.getOrDefault("emp", ""), pas = p.getOrDefault("pas", "");
                if (emp.isEmpty() || pas.isEmpty()) return "[0]";
                String[] empleado = buscar("E", 1, emp);
                if (empleado == null) return "[2]";
                if (!empleado[2].equals(pas)) return "[3]";
                return "[1," + q(emp) + "," + q(empleado[3]) + "]";
            }
            case "viaje": {
                String[] viaje = buscar("V", 1, p.getOrDefault("emp", ""));
                if (viaje == null) return "[0]";
                StringBuilder r = new StringBuilder("[1");
                for (int k = 2; k < viaje.length; k++) r.append(',').append(q(viaje[k]));
                r.append(',').append(lista(pares("C", viaje[2]))).append(',').append(lista(pares("F", viaje[2])));
                return r.append(',').append(lista(capturas.getOrDefault(viaje[2], List.of()))).append(']').toString();
            }
            case "inicioviaje": return capturar(p, "INICIO DE VIAJE");
            case "finviaje": return capturar(p, "FIN DE VIAJE");
            case "cliente": return capturar(p, p.get("cap") + " CLIENTE " + p.get("cli"));
            default: return capturar(p, "ENTREGA FACTURA " + p.get("fac"));
        }
    }

    /** Records what was done on the trip, when and where; [0] without a position or a known trip. */
    static String capturar(Map<String, String> p, String que) {
        String via = p.getOrDefault("via", ""), lat = p.getOrDefault("lat", ""), lon = p.getOrDefault("lon", "");
        if (lat.isEmpty() || lon.isEmpty() || buscar("V", 2, via) == null) return "[0]";
        String fyh = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        capturas.computeIfAbsent(via, k -> new ArrayList<>()).add(new String[]{que, fyh + " Lat: " + lat + " Lon: " + lon});
        return "[1," + q(fyh) + "]";
    }

    static String[] buscar(String tipo, int campo, String valor) {
        for (String[] r : registros) {
            if (r[0].equals(tipo) && r[campo].equals(valor)) return r;
        }
        return null;
    }

    static List<String[]> pares(String tipo, String via) {
        List<String[]> r = new ArrayList<>();
        for (String[] registro : registros) {
            if (registro[0].equals(tipo) && registro[1].equals(via)) r.add(new String[]{registro[2], registro[3]});
        }
        return r;
    }

    static String lista(List<String[]> pares) {
        List<String> r = new ArrayList<>();
        for (String[] par : pares) r.add("[" + q(par[0]) + "," + q(par[1]) + "]");
        return "[" + String.join(",", r) + "]";
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
