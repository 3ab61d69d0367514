#!/usr/bin/env python3
# A stand-in for the Start Wizard server that runs on the Wi-Fi device. It drives no radio: it
# holds the settings the wizard sends and answers from them, so that every job of the window can
# run on this machine. Not part of the program.
#
# Usage: python3 stubs/start_wizard_server.py [port]   (port 12347 when none is given)
# Each request and each reply is one JSON object on one UTF-8 line.

import json
import socket
import sys

# country code -> [frequency in MHz, bandwidth in MHz, channel index], in the order they are listed
CHANNELS = {
    "US": [[902.5, 1, 1], [903.5, 1, 3], [904.0, 2, 6], [906.0, 4, 12]],
    "KR": [[918.0, 1, 1], [919.0, 1, 3], [920.5, 2, 6]],
    "JP": [[917.0, 1, 1], [918.0, 1, 3], [919.0, 1, 5]],
}
SETTINGS = ("mode", "security", "country_code", "ssid", "channel", "passphrase")

running = None     # the settings of the running network, or None when stopped
auto_start = None  # the settings to start with after a reboot, or None when auto-start is off


def find_channel(request):
    for channel in CHANNELS.get(request.get("country_code"), []):
        if channel[2] == request.get("channel"):
            return channel
    return None


def settings_of(request):
    """Returns the settings of a start or auto_start request; raises ValueError naming what is wrong."""
    if request.get("country_code") not in CHANNELS:
        raise ValueError("Unknown country code: %s." % request.get("country_code"))
    if find_channel(request) is None:
        raise ValueError("Channel %s is not offered in %s." % (request.get("channel"), request["country_code"]))
    return {key: request.get(key) for key in SETTINGS}


def describe(settings):
    frequency, bandwidth, _ = find_channel(settings)
    return "%s '%s' on %.1f MHz / %d MHz, %s" % (
        settings["mode"], settings["ssid"], frequency, bandwidth, settings["security"])


def start(request):
    global running
    running = settings_of(request)
    return {"status": "Started: " + describe(running) + "."}


def stop(request):
    global running
    if running is None:
        return {"status": "Nothing was running."}
    text = "Stopped: " + describe(running) + "."
    running = None
    return {"status": text}


def status(request):
    settings = running or {}
    reply = {"state": "running" if running else "stopped"}
    for key in ("mode", "ssid", "security", "country_code", "channel"):
        reply[key] = settings.get(key)
    reply["auto_start"] = "on: " + describe(auto_start) if auto_start else "off"
    return reply


def set_auto_start(request):
    global auto_start
    if not request.get("enable"):
        auto_start = None
        return {"status": "Auto-start is now off."}
    auto_start = settings_of(request)
    return {"status": "Auto-start is now on: " + describe(auto_start) + "."}


def reboot(request):
    return {"status": "Rebooting" + (" with auto-start: " + describe(auto_start) if auto_start else "") + "."}


OPERATIONS = {"channel": lambda request: CHANNELS, "start": start, "stop": stop, "status": status,
              "auto_start": set_auto_start, "reboot": reboot}


def serve(client):
    """Answers one client until it closes the connection or asks for a reboot."""
    global running
    with client, client.makefile("r", encoding="utf-8") as reader, \
            client.makefile("w", encoding="utf-8") as writer:
        for line in reader:
            request = json.loads(line)
            operation = OPERATIONS.get(request.get("operation"))
            if operation is None:
                reply = {"status": "Unknown operation: %s." % request.get("operation")}
            else:
                try:
                    reply = operation(request)
                except ValueError as problem:
                    reply = {"status": str(problem)}
            writer.write(json.dumps(reply) + "\n")
            writer.flush()
            if operation is reboot:
                # The link does not survive a reboot; after it only the auto-start settings run.
                running = dict(auto_start) if auto_start else None
                return


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 12347
    with socket.create_server(("127.0.0.1", port)) as server:
        print("Start Wizard stand-in listening on 127.0.0.1:%d" % port, flush=True)
        while True:
            client, address = server.accept()
            try:
                serve(client)
            except OSError:
                pass  # the client went away; wait for the next one


if __name__ == "__main__":
    main()
