#!/usr/bin/env python3
"""Builds src/main/resources/english (loaded as "/english") from tools/english.txt.

Layout, as RushHourCanvas.loadTexts / getText read it (big-endian):
  u16 L = file length - 2   (loadTexts reads L-1 bytes after skipping byte 2)
  u8  0                     (read and ignored)
  N x u16                   absolute file position of entry i (getText subtracts the 3 header bytes)
  N x (u16 n, n bytes)      the text, plain ASCII
Only ASCII 33..122 and space can be drawn by the bitmap fonts ('^' is the line break).

Usage: python3 tools/make_english.py
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(HERE, "english.txt")
OUT = os.path.join(HERE, "..", "src", "main", "resources", "english")
COUNT = 134  # the highest id the code reads is 133


def read_texts(path):
    texts = {}
    with open(path, encoding="ascii") as f:
        for line in f:
            line = line.rstrip("\n")
            if not line or line.startswith("#"):
                continue
            key, text = line.split("\t", 1)
            texts[int(key)] = text
    return texts


def build(texts):
    missing = [i for i in range(COUNT) if i not in texts]
    if missing:
        raise SystemExit("missing ids: %s" % missing)
    entries = []
    for i in range(COUNT):
        text = texts[i]
        bad = [c for c in text if c != " " and not 33 <= ord(c) <= 122]
        if bad:
            raise SystemExit("id %d: characters the font cannot draw: %r" % (i, bad))
        if "#" in text and i != 21:
            raise SystemExit("id %d: '#' is only replaced in the About text" % i)
        data = text.encode("ascii")
        entries.append(struct.pack(">H", len(data)) + data)
    pos = 3 + 2 * COUNT
    table = b""
    for e in entries:
        table += struct.pack(">H", pos)
        pos += len(e)
    if pos > 0xFFFF:
        raise SystemExit("file too large for u16 offsets")
    body = b"\x00" + table + b"".join(entries)
    return struct.pack(">H", len(body)) + body  # L = file length - 2


if __name__ == "__main__":
    blob = build(read_texts(SRC))
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, "wb") as f:
        f.write(blob)
    print("wrote %s (%d bytes, %d texts)" % (os.path.normpath(OUT), len(blob), COUNT))
