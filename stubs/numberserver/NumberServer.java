/*
 * Stand-in for the number server (SOAP, namespace urn:number) that DBHelper asks, which can't be
 * reached from here. It answers find and getAll from a data file of "prefix idcarrier" lines.
 * Start: java stubs/numberserver/NumberServer.java PORT DATAFILE
 */
package numberserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers SOAP posts on /numberserver from the data file: the first element in the Body picks the
 * method. find returns the idcarrier of the last row whose prefix equals v1 as a number, or 0;
 * getAll lists every row; any other request gets a 500 fault.
 */
public class NumberServer {
    private static final Pattern METHOD = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)");
    private static final Pattern V1 = Pattern.compile("<(?:\\w+:)?v1[^>]*>\\s*(-?\\d+)\\s*<");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Number server on http://localhost:" + server.getAddress().getPort() + "/numberserver");
    }

    /** Serves the data file on this port (0: any free one) until stopped */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        Map<String, String> carriers = new LinkedHashMap<>();
        for (String line : Files.readAllLines(dataFile)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2) carriers.put(fields[0], fields[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/numberserver", exchange -> answer(exchange, carriers));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Map<String, String> carriers) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher method = METHOD.matcher(request);
        String name = method.find() ? method.group(1) : "";
        Matcher v1 = V1.matcher(request);
        String body;
        int status = 200;
        if (name.equals("find") && v1.find()) {
            String idcarrier = "0";
            int prefix = Integer.parseInt(v1.group(1));
            for (Map.Entry<String, String> row : carriers.entrySet()) {
                if (Integer.parseInt(row.getKey()) == prefix) idcarrier = row.getValue();
            }
            body = "<findResponse xmlns=\"urn:number\"><findResult>" + idcarrier + "</findResult></findResponse>";
        } else if (name.equals("getAll")) {
            StringBuilder rows = new StringBuilder();
            for (Map.Entry<String, String> row : carriers.entrySet()) {
                rows.append("<row><number>").append(row.getKey()).append("</number><idcarrier>")
                    .append(row.getValue()).append("</idcarrier></row>");
            }
            body = "<getAllResponse xmlns=\"urn:number\"><getAllResult>" + rows + "</getAllResult></getAllResponse>";
        } else {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown request</faultstring></soap:Fault>";
        }
        byte[] answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
