// Stand-in backend helper: reads the multipart/form-data bodies of the app's file uploads (form fields and one file).
package com.melnelix.peiyinkuang.stub.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

class Multipart {

    static class FilePart {
        final String field;
        final String fileName;
        final byte[] bytes;

        FilePart(String field, String fileName, byte[] bytes) {
            this.field = field;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    final Map<String, String> fields = new LinkedHashMap<>();
    FilePart file;

    static Multipart parse(byte[] body, String contentType) {
        Multipart mp = new Multipart();
        String boundary = null;
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.startsWith("boundary=")) {
                boundary = p.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return mp;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, contentEnd));
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (fileName != null) {
                if (content.length > 0 && mp.file == null) {
                    mp.file = new FilePart(name, fileName, content);
                }
            } else if (name != null) {
                mp.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return mp;
    }

    private static String headerValue(String headers, String attr) {
        String lower = headers.toLowerCase();
        int i = -1;
        String needle = attr + "=\"";
        int from = 0;
        while ((i = lower.indexOf(needle, from)) >= 0) {
            // "name=" must not match the tail of "filename="
            if (i == 0 || !Character.isLetter(lower.charAt(i - 1))) {
                break;
            }
            from = i + 1;
        }
        if (i < 0) {
            return null;
        }
        int s = i + needle.length();
        int e = headers.indexOf('"', s);
        return e < 0 ? null : headers.substring(s, e);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
