#!/usr/bin/env python3
"""Stand-in for the MNemo survey instrument on its serial port; not the device's firmware.

Usage: python3 stubs/mnemo_device.py MEMORY_FILE FLASH_FILE

It opens a pseudo-terminal and links it at /dev/tty.usbmodem<pid>, a name that jSerialComm lists
and listDevices accepts, and removes the link when it ends (Ctrl-C or SIGTERM).
- Read: on 0x43 and the five date bytes it prints the date and the port speed, then sends the bytes
  of MEMORY_FILE.
- Flash: it answers each bootloader frame (0x55, command, ...) with the frame's first 10 bytes and
  a status byte, keeps the data of write frames (command 2) in a 0x20000-byte image that starts as
  0xFF, and writes that image to FLASH_FILE on the closing command (9).
"""
import os
import signal
import sys
import termios
import tty

COMMAND_SUCCESS = 0x01
ERROR_ADDRESS_OUT_OF_RANGE = 0xFE
ERROR_INVALID_COMMAND = 0xFF
IMAGE_SIZE = 0x20000
SPEEDS = {getattr(termios, 'B%d' % s): s for s in (9600, 19200, 38400, 57600, 115200)}


def frame_length(frame):
    """Bytes of a whole frame, from its command and length field, once enough has arrived."""
    command = frame[1]
    if command == 0:
        return 9
    if command == 2:
        return 10 + (frame[2] | frame[3] << 8) if len(frame) >= 4 else None
    return 10


def answer(frame, image, flash_file):
    command = frame[1]
    status = COMMAND_SUCCESS
    if command == 2:
        address = frame[6] | frame[7] << 8 | frame[8] << 16
        data = frame[10:]
        if address + len(data) > IMAGE_SIZE:
            status = ERROR_ADDRESS_OUT_OF_RANGE
        else:
            image[address:address + len(data)] = data
    elif command == 9:
        with open(flash_file, 'wb') as f:
            f.write(image)
        print('flash written to', flash_file, flush=True)
    elif command not in (0, 3):
        status = ERROR_INVALID_COMMAND
    return bytes(frame[:10]).ljust(10, b'\0') + bytes([status])


def main():
    memory_file, flash_file = sys.argv[1], sys.argv[2]
    master, slave = os.openpty()
    tty.setraw(slave)
    link = '/dev/tty.usbmodem%d' % os.getpid()
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print('device on', link, flush=True)
    image = bytearray(b'\xff' * IMAGE_SIZE)
    pending = bytearray()
    try:
        while True:
            pending += os.read(master, 4096)
            while pending:
                if pending[0] == 0x43:
                    if len(pending) < 6:
                        break
                    year, month, day, hour, minute = pending[1:6]
                    del pending[:6]
                    speed = SPEEDS.get(termios.tcgetattr(slave)[5])
                    print('read on %d-%02d-%02d %02d:%02d at speed %s'
                          % (year, month, day, hour, minute, speed), flush=True)
                    with open(memory_file, 'rb') as f:
                        os.write(master, f.read())
                elif pending[0] == 0x55:
                    length = frame_length(pending) if len(pending) >= 2 else None
                    if length is None or len(pending) < length:
                        break
                    os.write(master, answer(pending[:length], image, flash_file))
                    del pending[:length]
                else:
                    del pending[:1]
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(link)


if __name__ == '__main__':
    main()
