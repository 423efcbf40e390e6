#!/usr/bin/env python3
"""Writes src/main/resources/0.mid, the only music track the game loads.

RushHourCanvas.loadMusic(0) opens getResourceAsStream("0.mid") (no '/', default package, so the
jar root) and plays it through MMAPI as "audio/midi" with setLoopCount(-1).
This is a Standard MIDI File, format 0, one track: a tempo, a program change, a short two-bar
phrase with a bass line, and the end-of-track event. Standard library only.
Usage: python3 tools/make_midi.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "0.mid")
PPQ = 96  # ticks per quarter note

# (start in eighths, length in eighths, channel, note)
NOTES = [(i, 1, 0, n) for i, n in enumerate([57, 60, 64, 62, 60, 59, 57, 64,
                                               65, 64, 62, 60, 59, 60, 62, 57])]
NOTES += [(0, 4, 1, 45), (4, 4, 1, 43), (8, 4, 1, 41), (12, 4, 1, 40)]


def varlen(value):
    out = [value & 0x7F]
    value >>= 7
    while value:
        out.insert(0, (value & 0x7F) | 0x80)
        value >>= 7
    return bytes(out)


def track():
    events = []  # (tick, order, bytes): note-offs sort before note-ons at the same tick
    for start, length, ch, note in NOTES:
        events.append((start * PPQ // 2, 1, bytes([0x90 | ch, note, 96 if ch == 0 else 80])))
        events.append(((start + length) * PPQ // 2, 0, bytes([0x80 | ch, note, 0])))
    events.sort(key=lambda e: (e[0], e[1]))
    data = varlen(0) + b"\xff\x51\x03" + (500000).to_bytes(3, "big")  # 120 bpm
    data += varlen(0) + bytes([0xC0, 80]) + varlen(0) + bytes([0xC1, 33])  # lead, bass
    now = 0
    for tick, _, ev in events:
        data += varlen(tick - now) + ev
        now = tick
    data += varlen(0) + b"\xff\x2f\x00"  # end of track
    return data


if __name__ == "__main__":
    body = track()
    smf = b"MThd" + struct.pack(">IHHH", 6, 0, 1, PPQ) + b"MTrk" + struct.pack(">I", len(body)) + body
    with open(OUT, "wb") as f:
        f.write(smf)
    print("wrote %s (%d bytes)" % (os.path.normpath(OUT), len(smf)))
