package se.lorsania.faktum.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the shop server (articles.php, reserve.php, activate.php) on 127.0.0.1, HTTP on
 * port 80 and HTTPS on 443 with the key target/orders.p12 that the build makes. The product lists
 * are the data files stubs/shop/articles-DB.json; PINs go out through the SmsGateway stand-in.
 */
public class ShopServer implements HttpHandler {

	static final String[] DBS = { "faktum", "skane" };

	public final SmsGateway sms = new SmsGateway();
	final Map<String, JSONObject> reservations = new HashMap<String, JSONObject>();
	final SecureRandom random = new SecureRandom();
	int nextRno = 1000, nextInvoice = 5000;
	HttpServer http;
	HttpsServer https;
	/** Whether the last reserve.php request came over TLS. */
	public boolean reservedOverTls;

	public static ShopServer start() throws Exception {
		ShopServer shop = new ShopServer();
		shop.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		shop.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		char[] pass = "faktum".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("target/orders.p12"), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		shop.https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { shop.http, shop.https }) {
			server.createContext("/", shop);
			server.start();
		}
		return shop;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		String page = ex.getRequestURI().getPath();
		if (page.equals("/reserve.php"))
			reservedOverTls = ex instanceof HttpsExchange;
		String body;
		int code = 200;
		try {
			if (page.equals("/articles.php")) {
				Map<String, String> query = form(ex.getRequestURI().getRawQuery());
				body = articles(query.get("db"));
			} else {
				Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (page.equals("/reserve.php"))
					body = reserve(form);
				else if (page.equals("/activate.php"))
					body = activate(form);
				else {
					code = 404;
					body = "";
				}
			}
		} catch (Exception e) {
			code = 400;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> form = new HashMap<String, String>();
		if (encoded != null)
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].length() > 0)
					form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return form;
	}

	/** The product list of a db, faktum or skane, from its data file. */
	static String articles(String db) throws IOException {
		if (!Arrays.asList(DBS).contains(db))
			throw new IOException("unknown db " + db);
		return new String(Files.readAllBytes(Paths.get("stubs/shop/articles-" + db + ".json")), StandardCharsets.UTF_8);
	}

	synchronized String reserve(Map<String, String> form) throws Exception {
		String city = value(form, "city"), tel = value(form, "tel"), sid = value(form, "sid"), art = value(form, "art");
		if (sid.isEmpty())
			return refusal(city, "S\u00e4ljarens ID saknas.", "1");
		if (tel.isEmpty())
			return refusal(city, "Mobilnummer saknas.", "2");
		JSONArray articles = new JSONArray();
		String order = new String(Base64.getMimeDecoder().decode(art), StandardCharsets.UTF_8);
		JSONArray known = new JSONObject(articles("1".equals(city) ? DBS[0] : DBS[1])).getJSONArray("produkter");
		for (String item : order.split("\\$\\$\\$")) {
			if (item.trim().isEmpty())
				continue;
			// ID$name$qty$price
			String[] f = item.split("\\$");
			JSONObject product = find(known, f[0]);
			if (f.length < 4 || product == null || Integer.parseInt(f[2]) < 1)
				return refusal(city, "Produkten finns inte: " + item, "3");
			articles.put(new JSONObject().put("id", f[0]).put("name", f[1]).put("qty", f[2])
					.put("price", String.format(Locale.ROOT, "%.2f", Integer.parseInt(f[2]) * Double.parseDouble(product.getString("pris")))));
		}
		if (articles.length() == 0)
			return refusal(city, "V\u00e4lj minst en produkt.", "4");

		String rno = String.valueOf(nextRno++);
		String pin = String.format("%04d", random.nextInt(10000));
		reservations.put(rno, new JSONObject().put("tel", tel).put("sid", sid).put("city", city).put("art", art)
				.put("pin", pin).put("articles", articles));
		sms.send(tel, "Din PIN-kod: " + pin);
		return answer("reserverad", city).put("phone", tel).put("sid", sid).put("rno", rno).put("articlesRaw", art)
				.put("articles", articles).toString();
	}

	synchronized String activate(Map<String, String> form) throws Exception {
		String city = value(form, "city");
		JSONObject res = reservations.get(value(form, "rno"));
		if (res == null || !res.getString("tel").equals(value(form, "tel")) || !res.getString("sid").equals(value(form, "sid"))
				|| !res.getString("art").equals(value(form, "art")))
			return refusal(city, "Reservationen finns inte.", "5");
		if (!res.getString("pin").equals(value(form, "pin")))
			return refusal(city, "Fel PIN-kod. F\u00f6rs\u00f6k igen.", "6");
		reservations.remove(value(form, "rno"));
		return answer("activated", city).put("phone", res.getString("tel")).put("sid", res.getString("sid"))
				.put("invoice", String.valueOf(nextInvoice++)).put("articles", res.getJSONArray("articles")).toString();
	}

	static JSONObject find(JSONArray products, String id) throws JSONException {
		for (int i = 0; i < products.length(); i++)
			if (products.getJSONObject(i).getString("ID").equals(id))
				return products.getJSONObject(i);
		return null;
	}

	static String value(Map<String, String> form, String name) {
		String v = form.get(name);
		return v == null ? "" : v.trim();
	}

	static JSONObject answer(String stat, String city) throws JSONException {
		return new JSONObject().put("stat", stat).put("city", city).put("ts", String.valueOf(new Date().getTime() / 1000));
	}

	static String refusal(String city, String message, String error) throws JSONException {
		return answer(message, city).put("error", error).toString();
	}
}
