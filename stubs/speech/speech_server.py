#!/usr/bin/env python3
"""Stand-in for the cloud speech services the app calls (Google speech API v2 and Aliyun
one-sentence recognition), which can't be had here. It takes the FLAC or WAV the engines send,
decodes it with the machine's `ffmpeg`, recognises it with Debian's `pocketsphinx`
(pocketsphinx_continuous with the pocketsphinx-en-us model) and answers in each service's reply
format:

  POST /speech-api/v2/recognize?...   body audio/x-flac  ->  {"result":[]} line, then a result line
  POST /stream/v1/asr?appkey=...      body WAV/PCM       ->  {"task_id","result","status","message"}
                                      (refused with status 40000001 without an X-NLS-Token)

Usage: speech_server.py [port]   (0 or none = any free port; prints "PORT <n>" once listening)
"""
import json
import os
import subprocess
import sys
import tempfile
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

MODEL = "/usr/share/pocketsphinx/model/en-us"


def recognise(audio, raw_pcm_rate=None):
    """Audio bytes (any container ffmpeg reads, or raw s16le PCM) -> recognised text."""
    with tempfile.TemporaryDirectory() as tmp:
        src = os.path.join(tmp, "in")
        wav = os.path.join(tmp, "in16k.wav")
        with open(src, "wb") as f:
            f.write(audio)
        fmt = ["-f", "s16le", "-ar", str(raw_pcm_rate), "-ac", "1"] if raw_pcm_rate else []
        subprocess.run(["ffmpeg", "-nostdin", "-loglevel", "error", "-y", *fmt, "-i", src,
                        "-ac", "1", "-ar", "16000", "-f", "wav", wav], check=True)
        out = subprocess.run(["pocketsphinx_continuous", "-infile", wav,
                              "-hmm", os.path.join(MODEL, "en-us"),
                              "-lm", os.path.join(MODEL, "en-us.lm.bin"),
                              "-dict", os.path.join(MODEL, "cmudict-en-us.dict"),
                              "-logfn", os.devnull],
                             capture_output=True, text=True, check=True).stdout
        return " ".join(line.strip() for line in out.splitlines() if line.strip())


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def reply(self, code, body, ctype):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if url.path.endswith("/speech-api/v2/recognize"):
            try:
                text = recognise(body)
            except subprocess.CalledProcessError:
                self.reply(400, "bad audio\n", "text/plain")
                return
            lines = ['{"result":[]}']
            if text:
                lines.append(json.dumps({"result": [{"alternative": [{"transcript": text, "confidence": 0.8}],
                                                     "final": True}], "result_index": 0}))
            self.reply(200, "\n".join(lines) + "\n", "application/json; charset=utf-8")
        elif url.path.endswith("/stream/v1/asr"):
            task = uuid.uuid4().hex
            if not self.headers.get("X-NLS-Token"):
                self.reply(403, json.dumps({"task_id": task, "result": "", "status": 40000001,
                                            "message": "Gateway:ACCESS_DENIED:token missing"}),
                           "application/json")
                return
            fmt = (query.get("format") or ["pcm"])[0]
            rate = int((query.get("sample_rate") or ["16000"])[0])
            try:
                text = recognise(body, None if fmt != "pcm" else rate)
            except subprocess.CalledProcessError:
                self.reply(400, json.dumps({"task_id": task, "result": "", "status": 40000000,
                                            "message": "Gateway:CLIENT_ERROR:bad audio"}), "application/json")
                return
            self.reply(200, json.dumps({"task_id": task, "result": text, "status": 20000000,
                                        "message": "SUCCESS"}), "application/json")
        else:
            self.reply(404, "not found\n", "text/plain")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
