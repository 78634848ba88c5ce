#!/usr/bin/env python3
"""Packs the game's data set: every folder under src/main/data becomes the ResourceArchive
<folder>.dat under target/assets (see README.md beside this file).

Each file of a folder becomes an entry of the same name, except make.txt, which lists the
placeholder entries to make:
    name.png W H COLOUR [SHAPE] [WORD]    an image of one solid shape
    + X Y W H COLOUR [SHAPE] [WORD]       one more shape on the last image
    name.wav MILLISECONDS                 a silent sound
COLOUR is RRGGBB or "-" (transparent); SHAPE is box (default), diamond or frame (an outline);
WORD is written over the shape, in black or white, or in the colour given as WORD@RRGGBB;
"_" stands for a space.
Words are drawn with a TrueType font the machine has (DejaVu); without one, shapes stay bare.

Usage: python3 src/main/data/pack.py [target/assets]   (run from the project root)
"""
import glob
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


# ---- ResourceArchive: unused int, data length, count, names, offsets, sizes, flags, data ----

def archive(entries):
    data, offsets = b"", []
    for _, body in entries:
        offsets.append(len(data))
        data += struct.pack(">i", len(body)) + body
    out = struct.pack(">iii", 0, len(data), len(entries))
    for name, _ in entries:
        raw = name.encode("utf-8")
        out += struct.pack(">i", len(raw)) + raw
    out += b"".join(struct.pack(">i", o) for o in offsets)
    out += b"".join(struct.pack(">i", len(b)) for _, b in entries)
    return out + bytes(len(entries)) + data


# ---- PNG ----

def png(w, h, pixels):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + bytes(pixels[y * w * 4:(y + 1) * w * 4]) for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def inside(shape, x, y, w, h):
    if shape == "diamond":
        return abs(2 * x + 1 - w) / w + abs(2 * y + 1 - h) / h <= 1.0
    if shape == "frame":
        return x < 2 or y < 2 or x >= w - 2 or y >= h - 2
    return True


def paint(img, box):
    width, pixels = img
    x0, y0, w, h, colour = box[:5]
    shape = box[5] if len(box) > 5 and box[5] in ("box", "diamond", "frame") else "box"
    words = [a for a in box[5:] if a not in ("box", "diamond", "frame")]
    if colour != "-":
        rgb = bytes.fromhex(colour)
        for y in range(h):
            for x in range(w):
                if inside(shape, x, y, w, h):
                    i = ((y0 + y) * width + x0 + x) * 4
                    pixels[i:i + 4] = rgb + b"\xff"
    if words:
        word, _, ink = words[0].partition("@")
        rgb = bytes.fromhex(colour) if colour != "-" else b"\x80\x80\x80"
        ink = bytes.fromhex(ink) + b"\xff" if ink else \
            b"\0\0\0\xff" if rgb[0] * 3 + rgb[1] * 6 + rgb[2] > 1280 else b"\xff\xff\xff\xff"
        for x, y in FONT.text(word.replace("_", " "), w, h):
            i = ((y0 + y) * width + x0 + x) * 4
            pixels[i:i + 4] = ink


def wav(ms):
    data = b"\x80" * (8 * ms)  # 8 kHz, 8 bit, mono; 0x80 is silence
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
            + b"data" + struct.pack("<I", len(data)) + data)


def made(spec):
    made, img, sounds = {}, None, []
    for line in spec.splitlines():
        f = line.split()
        if not f or f[0].startswith("#"):
            continue
        if f[0].endswith(".wav"):
            sounds.append((f[0], wav(int(f[1]))))
        elif f[0] == "+":
            paint(img, [int(v) for v in f[1:5]] + f[5:])
        else:
            w, h = int(f[1]), int(f[2])
            img = (w, bytearray(w * h * 4))
            made[f[0]] = (w, h, img)
            paint(img, [0, 0, w, h] + f[3:])
    return [(name, png(w, h, img[1])) for name, (w, h, img) in made.items()] + sounds


# ---- Words on buttons: outlines of a TrueType font the machine has, filled by scanlines ----

class Font:
    def __init__(self, path):
        self.ok = path is not None
        if not self.ok:
            return
        d = self.d = open(path, "rb").read()
        n = struct.unpack(">H", d[4:6])[0]
        self.t = {d[12 + 16 * i:16 + 16 * i].decode("latin-1"): struct.unpack(">I", d[20 + 16 * i:24 + 16 * i])[0]
                  for i in range(n)}
        self.em = self.u16("head", 18)
        self.long_loca = self.u16("head", 50) == 1
        self.metrics = self.u16("hhea", 34)
        cmap = self.t["cmap"]
        for i in range(self.u16("cmap", 2)):
            pid, eid, off = struct.unpack(">HHI", d[cmap + 4 + 8 * i:cmap + 12 + 8 * i])
            if pid == 3 and eid == 1:
                self.sub = cmap + off

    def u16(self, table, off):
        return struct.unpack(">H", self.d[self.t[table] + off:self.t[table] + off + 2])[0]

    def glyph_id(self, ch):
        d, s = self.d, self.sub
        segs = struct.unpack(">H", d[s + 6:s + 8])[0] // 2
        ends, starts = s + 14, s + 16 + 2 * segs
        for i in range(segs):
            end, start = struct.unpack(">H", d[ends + 2 * i:ends + 2 * i + 2])[0], struct.unpack(">H", d[starts + 2 * i:starts + 2 * i + 2])[0]
            if start <= ord(ch) <= end:
                delta = struct.unpack(">h", d[starts + 2 * segs + 2 * i:starts + 2 * segs + 2 * i + 2])[0]
                ro_at = starts + 4 * segs + 2 * i
                ro = struct.unpack(">H", d[ro_at:ro_at + 2])[0]
                if ro == 0:
                    return (ord(ch) + delta) & 0xFFFF
                g = struct.unpack(">H", d[ro_at + ro + 2 * (ord(ch) - start):ro_at + ro + 2 * (ord(ch) - start) + 2])[0]
                return (g + delta) & 0xFFFF if g else 0
        return 0

    def advance(self, g):
        i = min(g, self.metrics - 1)
        return self.u16("hmtx", 4 * i)

    def contours(self, g):
        d, loca = self.d, self.t["loca"]
        if self.long_loca:
            a, b = struct.unpack(">II", d[loca + 4 * g:loca + 4 * g + 8])
        else:
            a, b = (2 * v for v in struct.unpack(">HH", d[loca + 2 * g:loca + 2 * g + 4]))
        p = self.t["glyf"] + a
        count = struct.unpack(">h", d[p:p + 2])[0] if b > a else 0
        if count <= 0:
            return []
        ends = struct.unpack(">%dH" % count, d[p + 10:p + 10 + 2 * count])
        n, p = ends[-1] + 1, p + 10 + 2 * count
        p += 2 + struct.unpack(">H", d[p:p + 2])[0]
        flags = []
        while len(flags) < n:
            f = d[p]; p += 1
            flags.append(f)
            if f & 8:
                flags += [f] * d[p]; p += 1
        coords = []
        for short, same in ((2, 16), (4, 32)):
            v, vals = 0, []
            for f in flags:
                if f & short:
                    v += d[p] if f & same else -d[p]; p += 1
                elif not f & same:
                    v += struct.unpack(">h", d[p:p + 2])[0]; p += 2
                vals.append(v)
            coords.append(vals)
        out, start = [], 0
        for end in ends:
            pts = [(coords[0][i], coords[1][i], flags[i] & 1) for i in range(start, end + 1)]
            start = end + 1
            out.append(flatten(pts))
        return out

    def text(self, word, w, h):
        """Pixels (x, y) of the word centred in a w x h box, as large as fits."""
        if not self.ok:
            return []
        ids = [self.glyph_id(c) for c in word]
        width = sum(self.advance(g) for g in ids)
        scale = min((h - 2) * 0.9 / self.em, (w - 2) / max(width, 1))
        left, base = (w - width * scale) / 2, (h + self.em * 0.7 * scale) / 2
        edges, pen = [], 0
        for g in ids:
            for poly in self.contours(g):
                pts = [(left + (pen + x) * scale, base - y * scale) for x, y in poly]
                edges += zip(pts, pts[1:] + pts[:1])
            pen += self.advance(g)
        found = []
        for y in range(h):
            cy = y + 0.5
            cross = []
            for (x1, y1), (x2, y2) in edges:
                if (y1 <= cy) != (y2 <= cy):
                    cross.append((x1 + (cy - y1) * (x2 - x1) / (y2 - y1), 1 if y2 > y1 else -1))
            cross.sort()
            wind = 0
            for i, (cx, dw) in enumerate(cross[:-1]):
                wind += dw
                if wind:
                    found += [(x, y) for x in range(max(0, int(cx + 0.5)), min(w, int(cross[i + 1][0] + 0.5)))]
        return found


def flatten(pts):
    """Quadratic B-spline contour (x, y, on-curve) to a polygon."""
    if not any(p[2] for p in pts):
        pts = [((a[0] + b[0]) / 2, (a[1] + b[1]) / 2, 1) for a, b in zip(pts, pts[1:] + pts[:1])]
    k = next(i for i, p in enumerate(pts) if p[2])
    pts = pts[k:] + pts[:k]
    poly, prev, ctrl = [pts[0][:2]], pts[0], None
    for p in pts[1:] + [pts[0]]:
        if p[2]:
            if ctrl is None:
                poly.append(p[:2])
            else:
                poly += curve(prev, ctrl, p)
            prev, ctrl = p, None
        elif ctrl is None:
            ctrl = p
        else:
            mid = ((ctrl[0] + p[0]) / 2, (ctrl[1] + p[1]) / 2, 1)
            poly += curve(prev, ctrl, mid)
            prev, ctrl = mid, p
    if ctrl is not None:
        poly += curve(prev, ctrl, pts[0])
    return poly


def curve(a, c, b):
    return [((1 - t) ** 2 * a[0] + 2 * t * (1 - t) * c[0] + t * t * b[0],
             (1 - t) ** 2 * a[1] + 2 * t * (1 - t) * c[1] + t * t * b[1]) for t in (i / 6 for i in range(1, 7))]


def find_font():
    for pattern in ("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf", "/usr/share/fonts/**/*.ttf"):
        found = sorted(glob.glob(pattern, recursive=True))
        if found:
            return found[0]
    print("pack.py: no TrueType font found; button words are left out", file=sys.stderr)
    return None


FONT = None


def main():
    global FONT
    FONT = Font(find_font())
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join("target", "assets")
    os.makedirs(out, exist_ok=True)
    for folder in sorted(os.listdir(HERE)):
        src = os.path.join(HERE, folder)
        if not os.path.isdir(src):
            continue
        entries = []
        for name in sorted(os.listdir(src)):
            with open(os.path.join(src, name), "rb") as f:
                body = f.read()
            if name == "make.txt":
                entries += made(body.decode("utf-8"))
            else:
                entries.append((name, body))
        with open(os.path.join(out, folder + ".dat"), "wb") as f:
            f.write(archive(entries))
    print("pack.py: wrote %s" % out)


if __name__ == "__main__":
    main()
