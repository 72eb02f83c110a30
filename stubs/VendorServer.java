// Stand-in for the vendor's activation server at the manifest's accessURL. It always refuses:
// every request is answered 0 (not purchased). Run: java stubs/VendorServer.java [port]
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VendorServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			System.out.println("要求: " + exchange.getRequestURI());
			byte[] body = "0".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("認証サーバーのスタブ: http://127.0.0.1:" + port + "/");
	}
}
