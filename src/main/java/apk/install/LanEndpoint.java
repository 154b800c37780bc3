package apk.install;

import android.content.Context;

import app.kiosk.support.KioskSupport;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import kotlin.text.Charsets;

import org.json.JSONObject;

/**
 * The player's LAN endpoint. It answers the "POST /recover" that KioskSupport.recoverPeer sends:
 * from a private peer, with a nonce in the JSON body and an x-brix-signature header, it answers
 * 204 and relaunches the kiosk; anything else gets a 4xx, or no answer when the request cannot be
 * read (a cut-short body, a Content-Length that is not a number).
 */
public final class LanEndpoint {
    public static volatile ServerSocket serverSocket;

    public static void handleConnection(Socket socket) throws Exception {
        int status = 403;
        if (Network2.isPrivateAddress(socket.getInetAddress())) {
            socket.setSoTimeout(5000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = Network2.readLine(in).split(" ");
            String signature = null;
            int length = -1;
            for (String line = Network2.readLine(in); !line.isEmpty(); line = Network2.readLine(in)) {
                int colon = line.indexOf(':');
                if (colon <= 0) continue;
                String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (name.equals("content-length")) length = Integer.parseInt(value);
                if (name.equals("x-brix-signature")) signature = value;
            }
            if (request.length < 2 || !request[0].equals("POST") || !request[1].equals("/recover")) {
                status = 404;
            } else if (length <= 0 || signature == null || signature.isEmpty()) {
                status = 400;
            } else {
                byte[] body = new byte[length];
                for (int off = 0, n; off < length; off += n) {
                    if ((n = in.read(body, off, length - off)) < 0) throw new EOFException();
                }
                String nonce = "";
                try {
                    nonce = new JSONObject(new String(body, Charsets.UTF_8)).optString("nonce", "").trim();
                } catch (Exception e) {
                }
                status = nonce.isEmpty() ? 400 : 204;
            }
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 204 ? " No Content" : status == 403 ? " Forbidden" : status == 404 ? " Not Found" : " Bad Request")
                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(Charsets.US_ASCII));
        out.flush();
        Context ctx = Network2.appContext;
        if (status == 204 && ctx != null) {
            Network2.appendLog(ctx, "info", "lan-peer", "recovery requested by " + socket.getInetAddress().getHostAddress(), null, System.currentTimeMillis());
            KioskSupport.relaunchKiosk(ctx);
        }
    }
}
