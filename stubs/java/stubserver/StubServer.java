/*
 * Stand-in for the web services the app talks to, which cannot be had here:
 *   https://203.0.113.10/alnolor/AlnoLor.asmx/...            (people, cards, benefits, entities, events, points)
 *   https://203.0.113.10/agenda/Service.asmx/...              (agenda video and events by date)
 *   https://203.0.113.10/service/Service.asmx/insertarAsistencia (beacon attendance)
 *   https://203.0.113.10/tarjetaspersonalizadas/NroTarjeta.asmx/GetDatosTHexa (card check)
 *   https://uploads.example/registromovijoven/subirFoto.php    (photo upload, multipart POST)
 *   https://www.photo-registry.example/registromovijoven/FotosRegistros/<doc>_Perfil.png (photo store)
 * A small JDK HttpsServer on 127.0.0.1:443 working on the JSON data file
 * stubs/data.json (property stubserver.data), kept in memory: it decrypts "data=" with the app's own
 * AesCrypto, stores registrations, profile updates, attendance, redemptions and uploaded photos, and
 * answers in the shapes the app parses. It routes on path and query only. Its key and certificate
 * (for the hosts above) are the tests' trust store (javax.net.ssl.trustStore, made by build/resources.sh).
 * Requests reach it directly (jdk.net.hosts.file=stubs/hosts) or through the https proxy on
 * 127.0.0.1:3128 (property stubserver.proxyport; https.proxyHost/https.proxyPort), which answers
 * CONNECT and passes the bytes on. A plain HttpServer on 127.0.0.1:80 (property stubserver.port;
 * http.proxyHost/http.proxyPort) serves the data's http image URLs: image URLs under /img/ get a
 * small PNG drawn in code. It refuses the services: they are served over https only.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import alnolor.emr.com.alnolor.utils.AesCrypto;

public class StubServer {

    static final String INVALID = "\"Solicitud inválida\"";
    static final String NOT_AVAILABLE = "El evento no se encuentra disponible en esta fecha y hora";
    static final String[] DAYS = {"lunes", "martes", "miercoles", "jueves", "viernes", "sabado", "domingo"};
    /** JVM-wide key: Robolectric may load this class once per sandbox, yet only one may hold the ports. */
    private static final String RUNNING = "stubserver.running";
    /** The https port: the upload host is reached directly, so it keeps the standard port. */
    private static final int HTTPS_PORT = 443;

    private static StubServer instance;

    private HttpServer server;
    private HttpsServer tls;
    private ServerSocket proxy;
    private Thread proxyThread;
    private ExecutorService executor;
    private JSONObject data;
    private final Map<String, byte[]> photos = new HashMap<>();

    /** Starts the server (loading the data on the first call), or returns the one already running. */
    public static synchronized StubServer start() {
        if (instance == null) {
            instance = new StubServer();
            instance.reset();
        }
        if (instance.server == null) instance.listen();
        return instance;
    }

    /** The server of this JVM, or null before the first start(). */
    public static synchronized StubServer get() {
        return instance;
    }

    /** Reloads the data file and forgets uploaded photos. */
    public synchronized void reset() {
        String path = System.getProperty("stubserver.data", "stubs/data.json");
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load " + path, e);
        }
        photos.clear();
    }

    /** Stops listening (the data is kept); start() listens again on the same port. */
    public void stop() {
        synchronized (StubServer.class) {
            if (server == null) return;
            stopAll(new Object[]{server, tls, proxy, proxyThread});
            executor.shutdown();
            System.getProperties().remove(RUNNING);
            server = null;
        }
    }

    private void listen() {
        Object other = System.getProperties().get(RUNNING);
        if (other instanceof Object[]) stopAll((Object[]) other);
        try {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            int port = Integer.parseInt(System.getProperty("stubserver.port", "80"));
            server = HttpServer.create(new InetSocketAddress(local, port), 50);
            tls = HttpsServer.create(new InetSocketAddress(local, HTTPS_PORT), 50);
            tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            proxy = new ServerSocket(Integer.parseInt(System.getProperty("stubserver.proxyport", "3128")), 50, local);
        } catch (IOException | GeneralSecurityException e) {
            stopAll(new Object[]{server, tls, proxy});
            throw new IllegalStateException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        tls.setExecutor(executor);
        tls.createContext("/", this::handle);
        proxyThread = new Thread(this::tunnel, "stubserver-proxy");
        proxyThread.setDaemon(true);
        proxyThread.start();
        // started from a daemon thread, so the servers' own dispatcher threads are daemons too
        Thread starter = new Thread(() -> {
            server.start();
            tls.start();
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.getProperties().put(RUNNING, new Object[]{server, tls, proxy, proxyThread});
    }

    /** Stops the servers and closes the proxy; the port is free once the proxy's accepting thread has ended. */
    private static void stopAll(Object[] running) {
        for (Object o : running) {
            if (o instanceof HttpServer) ((HttpServer) o).stop(0);
            try {
                if (o instanceof ServerSocket) ((ServerSocket) o).close();
                if (o instanceof Thread) ((Thread) o).join();
            } catch (IOException | InterruptedException ignored) {
            }
        }
    }

    /** The key and certificate of build/resources.sh, which the tests trust. */
    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** The https proxy: each CONNECT is answered, then its bytes go to and come from the https server. */
    private void tunnel() {
        ServerSocket listening = proxy;
        while (!listening.isClosed()) {
            try {
                Socket client = listening.accept();
                executor.execute(() -> connect(client));
            } catch (IOException | RejectedExecutionException e) {
                return;
            }
        }
    }

    private void connect(Socket client) {
        try (Socket c = client; Socket https = new Socket(InetAddress.getByName("127.0.0.1"), HTTPS_PORT)) {
            InputStream in = c.getInputStream();
            int ends = 0;
            for (int b; ends < 4 && (b = in.read()) != -1; ) {
                ends = b == (ends % 2 == 0 ? '\r' : '\n') ? ends + 1 : (b == '\r' ? 1 : 0);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            executor.execute(() -> pipe(https, c));
            pipe(c, https);
        } catch (IOException | RejectedExecutionException ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        try {
            to.close();
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] out;
        try {
            URI uri = ex.getRequestURI();
            if (!(ex instanceof HttpsExchange) && !uri.getPath().toLowerCase(Locale.ROOT).startsWith("/img/")) {
                throw new SecurityException("served over https only");
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Object answer;
            synchronized (this) {
                answer = route(uri.getPath(), query(uri.getRawQuery()), body,
                        ex.getRequestHeaders().getFirst("Content-Type"));
            }
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = "image/png";
            } else if (answer == null) {
                status = 404;
                out = "Not found".getBytes(StandardCharsets.UTF_8);
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (SecurityException e) {
            status = 403;
            out = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(String path, Map<String, String> q, byte[] body, String contentType) throws Exception {
        String p = path.toLowerCase(Locale.ROOT);
        String method = p.substring(p.lastIndexOf('/') + 1);
        if (p.startsWith("/alnolor/alnolor.asmx/")) {
            switch (method) {
                case "obtenerdetallespersona": return personAnswer(person(plain(q)));
                case "obtenerdetallespersonapormail": return personAnswer(personByEmail(plain(q)));
                case "obtenertarjeta": return cardOf(person(plain(q)));
                case "actualizarperfil": return updateProfile(plain(q));
                case "insertarregistro": return register(plain(q));
                case "obtenercategorias": return data.getJSONArray("categorias").toString();
                case "obtenerbeneficiosporcategoria": return benefits(q.get("data"), false);
                case "obtenerbeneficiospornombre": return benefits(q.get("data"), true);
                case "obtenerbeneficiosvideo": return videos("beneficios");
                case "insertarcanjenuevo": return redeem(plain(q), "beneficios", "codigoBeneficio", "puntos");
                case "insertarcanje": return redeem(plain(q), "entidades", "codigoEntidad", "puntosCanje");
                case "obtenerentidades": return list("entidades", "stock");
                case "obtenereventos": return events(false);
                case "obtenereventosvideo": return videos("eventos");
                case "obtenerdetallespuntos": return movements(q.get("email"), q.get("documento"));
                case "insertarasistenciaqr": return attendQr(plain(q));
                default: return null;
            }
        }
        if (p.equals("/agenda/service.asmx/obtenereventosvideo")) return videos("agenda");
        if (p.equals("/agenda/service.asmx/obtenereventosporfecha")) return events(true);
        if (p.equals("/service/service.asmx/insertarasistencia")) return attendBeacon(plain(q));
        if (p.equals("/tarjetaspersonalizadas/nrotarjeta.asmx/getdatosthexa")) return cardCheck(q.get("dni"), q.get("nrotarjeta"));
        if (p.equals("/registromovijoven/subirfoto.php")) return upload(body, contentType);
        if (p.startsWith("/registromovijoven/fotosregistros/")) return photos.get(path.substring(path.lastIndexOf('/') + 1));
        if (p.startsWith("/img/") && (p.endsWith(".png") || p.endsWith(".jpg"))) return png(path);
        return null;
    }

    // ---- people and cards ----

    /** The plain text of the encrypted "data=" parameter, or null when it does not decrypt. */
    private static String plain(Map<String, String> q) {
        try {
            return AesCrypto.decrypt(q.get("data").replace(' ', '+'));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The person of a "tipo_numero..." text. */
    private JSONObject person(String plain) throws JSONException {
        if (plain == null) return null;
        String[] f = plain.split("_");
        return f.length < 2 ? null : person(f[0], f[1]);
    }

    private JSONObject person(String tipo, String numero) throws JSONException {
        for (JSONObject o : all("personas"))
            if (o.getString("tipoDocumento").equals(tipo) && o.getString("numeroDocumento").equals(numero)) return o;
        return null;
    }

    private JSONObject personByEmail(String email) throws JSONException {
        for (JSONObject o : all("personas"))
            if (email != null && o.getString("email").equalsIgnoreCase(email.trim())) return o;
        return null;
    }

    private static String personAnswer(JSONObject person) throws JSONException {
        JSONArray a = new JSONArray();
        if (person != null) a.put(without(person, "tarjeta", "movimientos", "asistencias", "canjes"));
        return a.toString();
    }

    private JSONObject card(String numero) throws JSONException {
        for (JSONObject o : all("tarjetas")) if (o.getString("numero").equals(numero)) return o;
        return null;
    }

    private static String quoted(String s) {
        return "\"" + s + "\"";
    }

    /** The card digits of a person (PerfilUsuario strips everything else and adds the check digit). */
    private static String cardOf(JSONObject person) {
        String card = person == null ? "" : person.optString("tarjeta");
        return card.length() < 16 ? INVALID : quoted(card);
    }

    /** "<hex>-<dni>" for a card personalised for that document, else the texts the app looks for. */
    private String cardCheck(String dni, String numero) throws JSONException {
        JSONObject card = card(numero == null ? "" : numero);
        if (card == null) return quoted("ERROR");
        if (!card.getBoolean("personalizada") || !card.getString("documento").equals(dni))
            return quoted("TARJETA NO PERSONALIZADA");
        return quoted(card.getString("hex") + "-" + dni);
    }

    /** True when the card is personalised for the document with that hex code. */
    private boolean cardMatches(String numero, String documento, String hex) throws JSONException {
        JSONObject card = card(numero);
        return card != null && card.getBoolean("personalizada") && card.getString("documento").equals(documento)
                && card.getString("hex").equalsIgnoreCase(hex);
    }

    /** tipo_numero_telefono_tarjeta16_hex */
    private String updateProfile(String plain) throws JSONException {
        if (plain == null) return INVALID;
        String[] f = plain.split("_");
        JSONObject person = f.length == 5 ? person(f[0], f[1]) : null;
        if (person == null || !cardMatches(f[3], f[1], f[4])) return INVALID;
        person.put("telefono", f[2]);
        person.put("tarjeta", f[3]);
        return quoted("OK");
    }

    /**
     * apellido_nombre_tipo_numero_email_telefono_No_yyyy-MM-dd_hex_tarjeta16_inicio_fin_turista
     * (the email may itself hold "_", so the fields are counted from both ends).
     */
    private String register(String plain) throws JSONException {
        if (plain == null) return INVALID;
        String[] f = plain.split("_", -1);
        int n = f.length;
        if (n < 13) return INVALID;
        String email = String.join("_", Arrays.asList(f).subList(4, n - 8));
        boolean tourist = f[n - 1].equals("1");
        JSONObject old = person(f[2], f[3]);
        JSONObject byEmail = personByEmail(email);
        if (old != null && old.getInt("activo") != 0 || byEmail != null && byEmail != old)
            return quoted("El usuario ya se encuentra registrado");
        if (old != null && old.getString("notasRegistro").equals("null"))
            return quoted("El registro se encuentra en proceso");
        if (!tourist && !cardMatches(f[n - 4], f[3], f[n - 5])) return INVALID;
        JSONObject rules = data.getJSONObject("reglasRegistro");
        JSONObject p = old != null ? old : new JSONObject();
        p.put("tipoDocumento", f[2]).put("numeroDocumento", f[3]).put("apellido", f[0]).put("nombre", f[1])
                .put("email", email).put("telefono", f[n - 8]).put("fechaNacimiento", reformat(f[n - 6], "yyyy-MM-dd", "dd/MM/yyyy"))
                .put("tarjeta", f[n - 4]).put("notasRegistro", "null")
                .put("activo", rules.getInt(tourist ? "activoTurista" : "activo"));
        if (old != null) return quoted("El registro fue rechazado anteriormente, se envió una nueva solicitud");
        p.put("puntos", rules.getInt(tourist ? "puntosTurista" : "puntos"))
                .put("movimientos", new JSONArray()).put("asistencias", new JSONArray()).put("canjes", new JSONArray());
        data.getJSONArray("personas").put(p);
        return quoted("OK");
    }

    // ---- benefits, entities, events, videos ----

    private String benefits(String value, boolean byName) throws JSONException {
        JSONArray a = new JSONArray();
        String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (JSONObject b : all("beneficios")) {
            boolean match = byName ? b.getString("nombre").toLowerCase(Locale.ROOT).contains(v)
                    : v.equals("999") || v.equals(b.getString("codigoCategoria"));
            if (match) a.put(withEntity(without(b, "stock"), "nombreEntidad"));
        }
        return a.length() == 0 ? "no rows" : a.toString();
    }

    /** Adds the entity's name (under nameKey), address and coordinates where the item has none. */
    private JSONObject withEntity(JSONObject o, String nameKey) throws JSONException {
        JSONObject e = find("entidades", "codigoEntidad", o.getString("codigoEntidad"));
        if (e == null) return o;
        if (!o.has(nameKey)) o.put(nameKey, e.getString("nombre"));
        for (String k : new String[]{"direccion", "latitud", "longitud"}) if (!o.has(k)) o.put(k, e.get(k));
        return o;
    }

    private String list(String name, String... hidden) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject o : all(name)) a.put(without(o, hidden));
        return a.toString();
    }

    /** Active events, each with all the fields the app reads; by date: sorted by start date and hour. */
    private String events(boolean byDate) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : all("eventos")) {
            if (!e.optBoolean("activo", true)) continue;
            JSONObject o = withEntity(without(e, "activo", "codigoQR", "beacons"), "nombre");
            for (String d : DAYS)
                for (String k : new String[]{d + "Inicio", d + "Fin"}) if (!o.has(k)) o.put(k, "null");
            if (!o.has("info")) o.put("info", "null");
            list.add(o);
        }
        if (byDate) list.sort((x, y) -> eventKey(x).compareTo(eventKey(y)));
        return new JSONArray(list).toString();
    }

    private static String eventKey(JSONObject e) {
        String d = e.optString("fechaDesde"); // MM/dd/yyyy
        return d.length() < 10 ? d : d.substring(6, 10) + d.substring(0, 2) + d.substring(3, 5) + " " + e.optString("horaDesde");
    }

    private String videos(String section) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject v : all("videos")) if (v.getString("seccion").equals(section)) a.put(without(v, "seccion"));
        return a.toString();
    }

    // ---- points ----

    private String movements(String email, String documento) throws JSONException {
        for (JSONObject p : all("personas"))
            if (p.getString("numeroDocumento").equals(documento)
                    && (email == null || email.equals("null") || p.getString("email").equalsIgnoreCase(email)))
                return p.getJSONArray("movimientos").toString();
        return "[]";
    }

    private static void addMovement(JSONObject person, int points, String title, String kind) throws JSONException {
        int total = person.getInt("puntos") + points;
        person.put("puntos", total);
        person.getJSONArray("movimientos").put(new JSONObject()
                .put("titulo", title).put("puntos", (points > 0 ? "+" : "") + points)
                .put("fecha", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()))
                .put("importe", kind).put("operacion", String.valueOf(total)));
    }

    /** codigo_tipo_numero_yyyy-MM-dd HH:mm:ss, for a benefit (insertarCanjeNuevo) or an entity (insertarCanje). */
    private String redeem(String plain, String table, String key, String costKey) throws JSONException {
        String[] f = plain == null ? new String[0] : plain.split("_");
        JSONObject person = f.length == 4 ? person(f[1], f[2]) : null;
        if (person == null) return INVALID;
        if (!nearNow(f[3])) return quoted("Fecha pasada o futura");
        if (person.getInt("activo") == 0) return quoted("Usuario pendiente de activacion");
        JSONObject item = find(table, key, f[0]);
        if (item == null || !item.has(costKey)) return INVALID;
        String tag = table.charAt(0) + f[0];
        JSONArray done = person.getJSONArray("canjes");
        for (int i = 0; i < done.length(); i++)
            if (done.getString(i).equals(tag)) return quoted("Ya se ingresó esta solicitud de canje");
        if (item.getInt("stock") <= 0) return quoted("Beneficio agotado");
        int cost = item.getInt(costKey);
        if (person.getInt("puntos") < cost) return quoted("No tiene puntos suficientes para realizar el canje");
        item.put("stock", item.getInt("stock") - 1);
        done.put(tag);
        addMovement(person, -cost, "Canje: " + item.getString("nombre"), "Canje");
        return quoted("OK");
    }

    /** True when the phone's time is within the data's tolerance of the server's. */
    private boolean nearNow(String phoneTime) {
        try {
            long diff = Math.abs(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(phoneTime).getTime() - System.currentTimeMillis());
            return diff <= data.optLong("toleranciaFechaMinutos", 60) * 60000L;
        } catch (ParseException e) {
            return false;
        }
    }

    /** tipo_numero_AAAA,mac1,mac2..._yyyy-MM-dd HH:mm:ss: the first event with one of the beacons. */
    private String attendBeacon(String plain) throws JSONException {
        String[] f = plain == null ? new String[0] : plain.split("_");
        JSONObject person = f.length == 4 ? person(f[0], f[1]) : null;
        if (person == null) return INVALID;
        List<String> macs = Arrays.asList(f[2].toUpperCase(Locale.ROOT).split(","));
        for (JSONObject e : all("eventos")) {
            JSONArray beacons = e.optJSONArray("beacons");
            for (int i = 0; beacons != null && i < beacons.length(); i++)
                if (macs.contains(beacons.getString(i).toUpperCase(Locale.ROOT))) return attend(person, e);
        }
        return quoted(NOT_AVAILABLE);
    }

    /** tipo_numero_codigoQR_yyyy-MM-dd HH:mm:ss_latitud_longitud; the phone must be near the event's place. */
    private String attendQr(String plain) throws JSONException {
        String[] f = plain == null ? new String[0] : plain.split("_");
        int n = f.length;
        JSONObject person = n >= 6 ? person(f[0], f[1]) : null;
        if (person == null) return INVALID;
        JSONObject event = find("eventos", "codigoQR", String.join("_", Arrays.asList(f).subList(2, n - 3)));
        if (event == null) return quoted("Codigo QR desconocido");
        if (!event.optBoolean("activo", true)) return quoted(NOT_AVAILABLE);
        JSONObject place = withEntity(without(event), "nombre");
        try {
            double meters = distance(Double.parseDouble(f[n - 2]), Double.parseDouble(f[n - 1]),
                    place.getDouble("latitud"), place.getDouble("longitud"));
            if (meters > data.optDouble("radioQRMetros", 1000)) return quoted("Ubicacion fuera del lugar del evento");
        } catch (NumberFormatException e) {
            return INVALID;
        }
        return attend(person, event);
    }

    /** Adds the event's points once per person; answers the points added. */
    private String attend(JSONObject person, JSONObject event) throws JSONException {
        if (!event.optBoolean("activo", true)) return quoted(NOT_AVAILABLE);
        String code = event.getString("codigoEvento");
        JSONArray done = person.getJSONArray("asistencias");
        for (int i = 0; i < done.length(); i++)
            if (done.getString(i).equals(code)) return quoted("Ya se ingresó la asistencia a este evento");
        done.put(code);
        addMovement(person, event.getInt("puntos"), "Asistencia: " + event.getString("titulo"), "Asistencia");
        return quoted(String.valueOf(event.getInt("puntos")));
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ---- photos ----

    /** Stores each multipart file part under its file name. */
    private String upload(byte[] body, String contentType) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return "Error: no se recibio ningun archivo";
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        StringBuilder answer = new StringBuilder();
        for (String part : s.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String headers = part.substring(0, end);
            int fn = headers.indexOf("filename=\"");
            if (fn < 0) continue;
            String name = headers.substring(fn + 10, headers.indexOf('"', fn + 10));
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
            String content = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            photos.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            answer.append("El archivo ").append(name).append(" se subio correctamente\n");
        }
        return answer.length() == 0 ? "Error: no se recibio ningun archivo" : answer.toString();
    }

    /** A small PNG whose colour follows the path. */
    private static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, (x / 8 + y / 8) % 2 == 0 ? rgb : 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- helpers ----

    private List<JSONObject> all(String name) throws JSONException {
        JSONArray a = data.getJSONArray(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    private JSONObject find(String name, String key, String value) throws JSONException {
        for (JSONObject o : all(name)) if (o.has(key) && o.getString(key).equals(value)) return o;
        return null;
    }

    /** A copy without the given (server-side) keys. */
    private static JSONObject without(JSONObject o, String... hidden) throws JSONException {
        JSONObject copy = new JSONObject();
        List<String> skip = Arrays.asList(hidden);
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!skip.contains(k)) copy.put(k, o.get(k));
        }
        return copy;
    }

    private static String reformat(String date, String from, String to) {
        try {
            return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(date));
        } catch (ParseException e) {
            return "null";
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                q.put(k, v);
            }
        }
        return q;
    }
}
