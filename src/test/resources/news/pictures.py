"""Writes the news test pictures: plain two-band PNGs (run here: python3 pictures.py)."""
import struct, zlib


def png(name, w, h, top, bottom):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(top if y < h // 2 else bottom) * w for y in range(h))
    with open(name, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


png("pictures/wide.png", 1000, 500, (30, 90, 200), (240, 170, 40))
png("pictures/small.png", 200, 120, (40, 160, 90), (250, 250, 250))
