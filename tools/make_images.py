#!/usr/bin/env python3
"""Writes the placeholder images for start-up, menus and text screens into src/main/resources.

Each is one flat opaque colour (8-bit RGB PNG), at the size the code draws or cuts it at
(RushHourCanvas, line numbers of the first commit; the screen is 128x128):

  ig.png              100x84  splash, drawn top-centre at (64,12) (C708); stays above the progress boxes at y 102-109
  newlinelogo.png     100x84  logo after frame 100, same place (C702)
  title.png           128x128 title screen, drawn at (0,0) (C737); the soft-key text lies over it at y 118
  font0.png           130x70  13 x 7 cells of 10x10, glyph g = ch-32 at ((g%13)*10, (g/13)*10) (drawText C3809)
  font2.png           130x70  same grid, used for fonts 1 and 3 (titles, menu items)
  eiffeltowericon.png 40x77   mode-4 mini-map: a 40x21 clip with the image at y 0,-20,-30,-43,-56 (C2395-2430)
  icons.png           96x16   16x16 cells, icon i at x-16*i (drawIcon C4608); ids 0..5 are used
  rh3logo_01.png      118x28  menu background, drawn at (5,5) (C4426): ends at y 33
  rh3logo_02.png      68x40   menu background, drawn at (55,36) (C4427): ends at y 76, above the menu text at y 82
  cutscene01/02/04    120x72  briefing picture, top-centre at (64,4) (C1512), above the text at y 80;
                              loadLevel loads 01 (mode 0), 02 (mode 1) and 04 (mode 4) (C4268-4293)

Fonts are light on the black screens the text is drawn on; the title is dark under the light text.
Standard library only. Usage: python3 tools/make_images.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

IMAGES = {
    "ig.png": (100, 84, (20, 70, 140)),
    "newlinelogo.png": (100, 84, (120, 120, 130)),
    "title.png": (128, 128, (20, 30, 90)),
    "font0.png": (130, 70, (255, 255, 255)),
    "font2.png": (130, 70, (255, 210, 0)),
    "eiffeltowericon.png": (40, 77, (70, 70, 70)),
    "icons.png": (96, 16, (230, 120, 0)),
    "rh3logo_01.png": (118, 28, (170, 20, 20)),
    "rh3logo_02.png": (68, 40, (110, 20, 20)),
    "cutscene01.png": (120, 72, (40, 100, 40)),
    "cutscene02.png": (120, 72, (100, 40, 100)),
    "cutscene04.png": (120, 72, (40, 80, 120)),
}


def png(width, height, rgb):
    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    row = b"\x00" + bytes(rgb) * width  # filter 0, then RGB pixels
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)  # 8-bit RGB, no interlace
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, rgb) in sorted(IMAGES.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(png(w, h, rgb))
        print("wrote %s %dx%d" % (name, w, h))
