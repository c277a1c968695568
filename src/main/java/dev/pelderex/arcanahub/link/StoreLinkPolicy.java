package dev.pelderex.arcanahub.link;

import java.net.URI;
import java.util.Locale;

/**
 * Rules shared by the store link command, the command logs and the supporter settings: which
 * command text carries a link code, and which service address and game token are acceptable.
 */
public final class StoreLinkPolicy {
    /** The literal of the store link command. The code after it is a secret. */
    static final String COMMAND = "link";
    private static final String HIDDEN = "[link code hidden]";

    private StoreLinkPolicy() {}

    /**
     * Returns the command with the link code replaced by a placeholder, and any other command
     * unchanged. The command word and the spaces after it are kept.
     */
    public static String redactCommand(String command) {
        if (command == null) return null;
        try {
            int code = find(command);
            return code < 0 || code >= command.length() ? command : command.substring(0, code) + HIDDEN;
        } catch (RuntimeException unexpected) {
            // A log line must never carry the code, even if scanning failed.
            return HIDDEN;
        }
    }

    /** True for the store link command, with or without a code, also when run through execute. */
    public static boolean containsLink(String command) {
        try {
            return command != null && find(command) >= 0;
        } catch (RuntimeException unexpected) {
            return true;
        }
    }

    /**
     * Where the text after the link literal (and its spaces) starts, or -1 when the command does
     * not run the link command. The literal counts as the first word (with or without "/") or as
     * the word after "run", as in "execute as Bob run link CODE".
     */
    private static int find(String command) {
        // Cheap exit for nearly every command.
        if (!command.toLowerCase(Locale.ROOT).contains(COMMAND)) return -1;
        int at = 0, length = command.length();
        String previous = null;
        while (true) {
            while (at < length && Character.isWhitespace(command.charAt(at))) at++;
            if (at >= length) return -1;
            int end = at;
            while (end < length && !Character.isWhitespace(command.charAt(end))) end++;
            String word = command.substring(at, end);
            if ((previous == null || previous.equalsIgnoreCase("run"))
                    && (word.startsWith("/") ? word.substring(1) : word).equalsIgnoreCase(COMMAND)) {
                while (end < length && Character.isWhitespace(command.charAt(end))) end++;
                return end;
            }
            previous = word;
            at = end;
        }
    }

    /**
     * Checks the supporter service address and returns its origin (scheme, host and port). https is
     * required, except for plain http on this machine (127.0.0.1, localhost, [::1]). User info, a
     * path other than "/", a query or a fragment are refused.
     */
    public static URI serviceOrigin(String serviceUrl) {
        URI uri = URI.create(serviceUrl.trim());
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        boolean local = host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]");
        if (!(scheme.equals("https") || scheme.equals("http") && local) || host.isEmpty()
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || uri.getRawPath() != null && !uri.getRawPath().isEmpty() && !uri.getRawPath().equals("/")
                || uri.getPort() < -1 || uri.getPort() == 0 || uri.getPort() > 65535)
            throw new IllegalArgumentException("Invalid supporter service address");
        return URI.create(scheme + "://" + host + (uri.getPort() == -1 ? "" : ":" + uri.getPort()));
    }

    /** The game token goes into a header: it must be present, printable ASCII without spaces. */
    public static boolean validToken(String token) {
        return token != null && !token.isBlank() && token.length() <= 4096 && token.chars().allMatch(c -> c > 0x20 && c < 0x7f);
    }
}
