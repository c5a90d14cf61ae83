// Stands in for the sign-in service (which can't be had here): /auth/authorize.jsp answers the
// number of cameras, each camera as an encoded "decimal id:details", and the info server, or
// <total>-1</total> on a wrong password. The program reaches it as its HTTP proxy.
package standin;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SignIn implements HttpHandler {
	public static final int PORT = 7080;
	static final String USER = "tester";
	static final String PASSWORD = "secret";

	private final HttpServer server;
	private final Camera[] cameras;

	public SignIn(Camera[] cameras) throws Exception {
		this.cameras = cameras;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/auth/authorize.jsp", this);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) {
		try {
			String query = exchange.getRequestURI().getRawQuery();
			String user = "";
			String password = "";
			for (String pair : (query == null ? "" : query).split("&")) {
				int equals = pair.indexOf('=');
				String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
				if (pair.startsWith("user=")) {
					user = value;
				} else if (pair.startsWith("password=")) {
					password = value;
				}
			}
			StringBuffer answer = new StringBuffer();
			if (!USER.equals(user) || !PASSWORD.equals(password)) {
				answer.append("<total>-1</total>");
			} else {
				answer.append("<total>" + cameras.length + "</total>");
				for (Camera camera : cameras) {
					String entry = camera.id + ":" + camera.name;
					answer.append("<camera>" + URLEncoder.encode(entry, "UTF-8") + "</camera>");
				}
				answer.append("<infoserver>" + URLEncoder.encode("127.0.0.1", "UTF-8") + "</infoserver>");
			}
			byte[] body = answer.toString().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
