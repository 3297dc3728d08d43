/*
 * Pure helpers for the WebView client: they check that a URL belongs to the one game host, map a
 * request path to an allowed asset name and MIME type, and parse a Range header into inclusive
 * byte bounds. GameClient calls filename, then mime, then range, and treats each null as a refusal
 * or as no range.
 */
package br.com.norlavan.jornada;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Assets {
    static final String HOST = "jogo.example";
    static final String START = "https://" + HOST + "/";

    /**
     * Matches one slash, an optional musica/ folder, then a lowercase name with exactly one dot.
     * So /app.js gives app.js and /musica/tema.mp3 gives musica/tema.mp3, while nested folders,
     * uppercase letters and .. are refused.
     */
    private static final Pattern NAME =
            Pattern.compile("/(?:musica/)?[a-z0-9_-]+\\.[a-z0-9]+");
    private static final Pattern RANGE =
            Pattern.compile("bytes=(\\d*)-(\\d*)", Pattern.CASE_INSENSITIVE);

    private Assets() {
    }

    /** Somente a origem oficial carrega aplicações; nunca o domínio pai. */
    static boolean isGame(String scheme, String authority) {
        // The authority is compared whole, so one with a port or user part, such as
        // jogo.example:443, fails.
        return "https".equalsIgnoreCase(scheme) && HOST.equalsIgnoreCase(authority);
    }

    /** Reconhece o pedido de criação de sala. */
    static boolean isRoom(String path, String method) {
        return "/api/room".equals(path) && "POST".equals(method);
    }

    /** Aceita apenas a página inicial ou arquivos na pasta reservada {@code musica/}. */
    static String filename(String path) {
        if ("/".equals(path)) {
            return "index.html";
        }
        if (path != null && NAME.matcher(path).matches()) {
            return path.substring(1);
        }
        return null;
    }

    static String mime(String filename) {
        // Takes the text after the last dot. An extension not listed here yields null, which the
        // client answers with 404.
        String extension = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "html":
                return "text/html";
            case "css":
                return "text/css";
            case "js":
                return "text/javascript";
            case "svg":
                return "image/svg+xml";
            case "webp":
                return "image/webp";
            case "mp3":
                return "audio/mpeg";
            case "mp4":
                return "video/mp4";
            case "woff2":
                return "font/woff2";
            case "png":
                return "image/png";
            case "txt":
                return "text/plain";
            default:
                return null;
        }
    }

    /**
     * Única forma de {@code bytes} aceita: um intervalo absoluto ou suffix range
     * contígua. Cabeçalhos inválidos são ignorados e a resposta integral segue em 200.
     *
     * @return bounds {@code int[]{start,end}}, vetor vazio para 416 ou {@code null}
     */
    static int[] range(String header, int length) {
        if (header == null) {
            return null;
        }
        Matcher match = RANGE.matcher(header);
        if (!match.matches()) {
            return null;
        }
        String start = match.group(1);
        String end = match.group(2);
        if (start.isEmpty() && end.isEmpty()) {
            return null;
        }
        try {
            // Example with length 1000: bytes=200-499 gives {200,499}, bytes=-300 gives {700,999}
            // and bytes=900- gives {900,999}. Both bytes=1000- and bytes=-0 put first at 1000,
            // above last at 999, so they give an empty array. Numbers too large for int also give
            // one.
            int first = start.isEmpty() ? Math.max(0, length - Integer.parseInt(end)) : Integer.parseInt(start);
            int last = start.isEmpty() || end.isEmpty() ? length - 1 : Math.min(Integer.parseInt(end), length - 1);
            return first <= last ? new int[]{first, last} : new int[0];
        } catch (NumberFormatException demasiado) {
            return new int[0];
        }
    }
}
