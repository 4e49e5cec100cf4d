// Stand-in for the stamp SOAP web service, which can't be had here: a small working replacement on
// loopback that answers KT_stampActivate over SOAP 1.1 with the JSON that MainActivity reads. It
// remembers, per account, the ranges it has activated and refuses a range that holds one of their
// serials. Run: java stubs/StampService.java [port]   (default 8088)
package stubs;

import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class StampService {
    private final Map<Integer, List<int[]>> activated = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("StampService on http://localhost:" + server.getAddress().getPort() + "/StampService");
    }

    /** Starts a service with no activations yet on the given loopback port (0: any free port). */
    public static HttpServer start(int port) throws IOException {
        StampService service = new StampService();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String result;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
                if (request.getElementsByTagNameNS("*", "KT_stampActivate").getLength() == 0)
                    throw new IllegalArgumentException("no KT_stampActivate in the request");
                result = service.activate(number(request, "accountID"), number(request, "serialFrom"),
                        number(request, "serialTo"));
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<KT_stampActivateResponse xmlns=\"http://tempuri.org/\"><KT_stampActivateResult>"
                    + result.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    + "</KT_stampActivateResult></KT_stampActivateResponse></soap:Body></soap:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static int number(Document request, String name) {
        return Integer.parseInt(request.getElementsByTagNameNS("*", name).item(0).getTextContent().trim());
    }

    /** Records the range unless one of its serials is already active for the account. */
    synchronized String activate(int accountID, int serialFrom, int serialTo) {
        List<int[]> ranges = activated.computeIfAbsent(accountID, id -> new ArrayList<>());
        String data = "[]";
        for (int[] range : ranges) {
            if (range[0] <= serialTo && serialFrom <= range[1]) {
                int serial = Math.max(range[0], serialFrom);
                data = "[{\"ErrorMessage\":\"Số serial " + serial + " đã được kích hoạt\"}]";
                break;
            }
        }
        if (data.equals("[]"))
            ranges.add(new int[]{serialFrom, serialTo});
        return "{\"errorMessage\":\"\",\"errorCode\":0,\"data\":\"" + data.replace("\"", "\\\"") + "\"}";
    }
}
