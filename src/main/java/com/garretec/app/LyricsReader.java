package com.garretec.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

final class LyricsReader {
    static final int MAX = 8 * 1024 * 1024;

    // ID3 syncsafe integer: four bytes of 7 significant bits each
    static int syn(byte[] b, int o) {
        return ((b[o] & 127) << 21) | ((b[o + 1] & 127) << 14) | ((b[o + 2] & 127) << 7) | (b[o + 3] & 127);
    }

    // Big-endian 32-bit integer
    static int be(byte[] b, int o) {
        return ByteBuffer.wrap(b, o, 4).getInt();
    }

    static String text(byte[] b, int o, int n, int enc) {
        Charset c = enc == 0 ? StandardCharsets.ISO_8859_1 : enc == 1 ? StandardCharsets.UTF_16 : enc == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8;
        return new String(b, o, n, c).replace("\u0000", "").trim();
    }

    static byte[] take(InputStream in, int n) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] t = new byte[8192];
        while (bo.size() < n) {
            int r = in.read(t, 0, Math.min(t.length, n - bo.size()));
            if (r < 0) break;
            bo.write(t, 0, r);
        }
        return bo.toByteArray();
    }

    static void skip(InputStream in, long n) throws IOException {
        byte[] t = new byte[8192];
        while (n > 0) {
            long s = in.skip(n);
            if (s == 0) {
                int r = in.read(t, 0, (int) Math.min(n, t.length));
                if (r < 0) throw new EOFException();
                s = r;
            }
            n -= s;
        }
    }

    static byte[] unsync(byte[] b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            o.write(b[i]);
            if ((b[i] & 255) == 0xff && i + 1 < b.length && b[i + 1] == 0) i++;
        }
        return o.toByteArray();
    }

    static int terminator(byte[] f, int o, int enc) {
        if (enc != 1 && enc != 2) {
            while (o < f.length && f[o] != 0) o++;
            return Math.min(f.length, o + 1);
        }
        while (o + 1 < f.length && !(f[o] == 0 && f[o + 1] == 0)) o += 2;
        return Math.min(f.length, o + 2);
    }

    static String read(InputStream s) throws IOException {
        if (s == null) return "";
        BufferedInputStream in = new BufferedInputStream(s);
        in.mark(16);
        byte[] h = take(in, 10);
        in.reset();
        try {
            if (h.length >= 10 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
                skip(in, 10);
                int l = syn(h, 6);
                if (l > MAX) return "";
                byte[] t = take(in, l);
                return id3((h[5] & 128) != 0 && h[3] != 4 ? unsync(t) : t, h[3], h[5]);
            }
            if (h.length >= 4 && h[0] == 'f' && h[1] == 'L' && h[2] == 'a' && h[3] == 'C') {
                skip(in, 4);
                for (int i = 0; i < 100; i++) {
                    byte[] hd = take(in, 4);
                    if (hd.length < 4) break;
                    int t = hd[0] & 127, l = ((hd[1] & 255) << 16) | ((hd[2] & 255) << 8) | (hd[3] & 255);
                    if (l > MAX) return "";
                    if (t == 4) {
                        String c = comments(take(in, l), 0);
                        if (!c.isEmpty()) return c;
                    } else skip(in, l);
                    if ((hd[0] & 128) != 0) break;
                }
                return "";
            }
            if (h.length >= 8 && h[4] == 'f' && h[5] == 't' && h[6] == 'y' && h[7] == 'p') return mp4(in, Long.MAX_VALUE, 0);
            if (h.length >= 4 && h[0] == 'O' && h[1] == 'g' && h[2] == 'g' && h[3] == 'S') return ogg(in);
        } catch (RuntimeException | EOFException e) {
        }
        return "";
    }

    static String id3(byte[] d, int v, int fl) {
        String r = "";
        if (v < 2 || v > 4) return r;
        int p = 0;
        if ((fl & 64) != 0 && v > 2) p = v == 4 ? syn(d, 0) : be(d, 0) + 4;
        while (p + (v == 2 ? 6 : 10) <= d.length) {
            int hs = v == 2 ? 6 : 10;
            String id = new String(d, p, v == 2 ? 3 : 4, StandardCharsets.US_ASCII);
            int n = v == 2 ? ((d[p + 3] & 255) << 16) | ((d[p + 4] & 255) << 8) | (d[p + 5] & 255) : v == 4 ? syn(d, p + 4) : be(d, p + 4);
            if (n <= 0 || n > d.length - p - hs) return r;
            byte[] f = Arrays.copyOfRange(d, p + hs, p + hs + n);
            int ft = v == 2 ? 0 : d[p + 9] & 255;
            p += hs + n;
            if (v == 3 && (ft & 192) != 0 || v == 4 && (ft & 12) != 0) continue;
            if (v == 4 && ((ft & 2) != 0 || (fl & 128) != 0)) f = unsync(f);
            if (f.length < 1) continue;
            int e = f[0] & 255;
            if ((id.equals("USLT") || id.equals("ULT")) && f.length > 4) {
                int s = terminator(f, 4, e);
                if (s < f.length) return text(f, s, f.length - s, e);
            }
            if ((id.equals("SYLT") || id.equals("SLT")) && f.length > 6) {
                int s = terminator(f, 6, e), w = f[4] & 255;
                StringBuilder b = new StringBuilder();
                while (s < f.length) {
                    int x = terminator(f, s, e), z = e == 1 || e == 2 ? 2 : 1;
                    if (x + 4 > f.length) break;
                    String line = text(f, s, Math.max(0, x - s - z), e);
                    long t = be(f, x) & 0xffffffffL;
                    if (w == 2) b.append(String.format(Locale.ROOT, "[%02d:%02d.%03d]", t / 60000, (t / 1000) % 60, t % 1000));
                    b.append(line).append('\n');
                    s = x + 4;
                }
                r = b.toString().trim();
            }
            if (id.equals("TXXX") || id.equals("TXX")) {
                int s = terminator(f, 1, e);
                String k = text(f, 1, Math.max(0, s - 1 - (e == 1 || e == 2 ? 2 : 1)), e).toUpperCase(Locale.ROOT);
                if (k.contains("LYRIC") && s < f.length) return text(f, s, f.length - s, e);
            }
        }
        return r;
    }

    static String comments(byte[] p, int i) {
        try {
            ByteBuffer b = ByteBuffer.wrap(p, i, p.length - i).slice().order(ByteOrder.LITTLE_ENDIAN);
            int v = b.getInt();
            if (v < 0 || v > b.remaining()) return "";
            ((Buffer) b).position(v + 4);
            for (int c = b.getInt(), j = 0; j < c && b.remaining() >= 4; j++) {
                int l = b.getInt();
                if (l < 0 || l > b.remaining()) return "";
                byte[] x = new byte[l];
                b.get(x);
                String s = new String(x, StandardCharsets.UTF_8);
                int z = s.indexOf('=');
                if (z > 0) {
                    String k = s.substring(0, z).toUpperCase(Locale.ROOT);
                    if (k.equals("LYRICS") || k.equals("UNSYNCEDLYRICS") || k.equals("UNSYNCED LYRICS") || k.equals("LYRIC")) return s.substring(z + 1);
                }
            }
        } catch (RuntimeException e) {
        }
        return "";
    }

    static String ogg(InputStream in) throws IOException {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        int r = 0;
        for (int i = 0; i < 100 && r < MAX; i++) {
            byte[] h = take(in, 27);
            if (h.length < 27 || h[0] != 'O' || h[1] != 'g') break;
            for (byte b : take(in, h[26] & 255)) {
                int n = b & 255;
                p.write(take(in, n));
                r += n;
                if (p.size() > 1_000_000) return "";
                if (n < 255) {
                    byte[] q = p.toByteArray();
                    p.reset();
                    if ((q.length > 7 && q[0] == 3 && new String(q, 1, 6, StandardCharsets.US_ASCII).equals("vorbis")) || (q.length > 8 && new String(q, 0, 8, StandardCharsets.US_ASCII).equals("OpusTags"))) return comments(q, q[0] == 3 ? 7 : 8);
                }
            }
        }
        return "";
    }

    static String mp4(InputStream in, long n, int d) throws IOException {
        if (d > 8) return "";
        while (n >= 8) {
            byte[] h = take(in, 8);
            if (h.length < 8) return "";
            long s = be(h, 0) & 0xffffffffL;
            String t = new String(h, 4, 4, StandardCharsets.ISO_8859_1);
            int hs = 8;
            if (s == 1) {
                h = take(in, 8);
                if (h.length < 8) return "";
                s = ByteBuffer.wrap(h).getLong();
                hs = 16;
            }
            if (s < hs || s > n) return "";
            long c = s - hs;
            if (t.equals("moov") || t.equals("udta") || t.equals("meta") || t.equals("ilst")) {
                if (t.equals("meta")) {
                    skip(in, 4);
                    c -= 4;
                }
                String r = mp4(in, c, d + 1);
                if (!r.isEmpty()) return r;
            } else if (t.equals("\u00a9lyr")) {
                if (c > 600000) return "";
                byte[] a = take(in, (int) c);
                for (int p = 0; p + 16 <= a.length; ) {
                    int q = be(a, p);
                    if (q < 16 || q > a.length - p) break;
                    if (new String(a, p + 4, 4, StandardCharsets.US_ASCII).equals("data")) {
                        int e = be(a, p + 8) & 255;
                        return new String(a, p + 16, q - 16, e == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8).trim();
                    }
                    p += q;
                }
            } else skip(in, c);
            n -= s;
        }
        if (n > 0 && n < Long.MAX_VALUE / 2) skip(in, n);
        return "";
    }
}
