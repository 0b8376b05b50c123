"""Shared by the stand-in servers in this folder (not a stand-in itself): an HTTP/1.1 request
handler that reads bodies (plain or chunked) and sends replies, and a main that listens on a port of
this machine and prints it as "port N" before serving."""
import argparse
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    args = None
    root = None

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length", 0)))
        out = bytearray()
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            if size == 0:
                while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                    pass
                return bytes(out)
            out += self.rfile.read(size)
            self.rfile.readline()

    def reply(self, status, data=b"", headers=None, body=True):
        self.send_response(status)
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if body:
            self.wfile.write(data)

    def log_message(self, *args):
        pass


def main(handler, description, flags=()):
    parser = argparse.ArgumentParser(description=description)
    parser.add_argument("dir", help="the folder the server keeps its files in")
    parser.add_argument("--host", default="127.0.0.1", help="the loopback address to listen on")
    parser.add_argument("--port", type=int, default=0, help="the port to listen on (default: any free one)")
    for flag, text in flags:
        parser.add_argument(flag, action="store_true", help=text)
    handler.args = parser.parse_args()
    handler.root = os.path.realpath(handler.args.dir)
    os.makedirs(handler.root, exist_ok=True)
    server = ThreadingHTTPServer((handler.args.host, handler.args.port), handler)
    print("port", server.server_address[1], flush=True)
    server.serve_forever()
