#!/usr/bin/env python3
"""Stands in for the web server hosting a download site: serves the files under DIR to GET and HEAD,
answers "Range: bytes=..." requests with 206 Partial Content and says "Accept-Ranges: bytes", or with
--no-ranges ignores ranges and says nothing of them, like a server without range support.

Usage: site_server.py DIR [--host 127.0.0.1] [--port N] [--no-ranges]"""
import os
import re
from urllib.parse import unquote, urlparse

from stubserver import Handler, main


class Site(Handler):
    def do_HEAD(self):
        self.serve(body=False)

    def do_GET(self):
        self.serve(body=True)

    def serve(self, body):
        path = os.path.realpath(os.path.join(self.root, unquote(urlparse(self.path).path).lstrip("/")))
        if os.path.isdir(path):
            path = os.path.join(path, "download.html")
        if not path.startswith(self.root + os.sep) or not os.path.isfile(path):
            return self.reply(404, b"Not found", body=body)
        with open(path, "rb") as f:
            data = f.read()
        if self.args.no_ranges:
            return self.reply(200, data, body=body)
        headers = {"Accept-Ranges": "bytes"}
        match = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if not match or not (match[1] or match[2]):
            return self.reply(200, data, headers, body)
        if match[1]:
            start, end = int(match[1]), min(int(match[2] or len(data) - 1), len(data) - 1)
        else:
            start, end = max(len(data) - int(match[2]), 0), len(data) - 1
        if start > end:
            return self.reply(416, b"", {"Content-Range": f"bytes */{len(data)}"}, body)
        headers["Content-Range"] = f"bytes {start}-{end}/{len(data)}"
        self.reply(206, data[start:end + 1], headers, body)


if __name__ == "__main__":
    main(Site, "Serves a download site.", [("--no-ranges", "don't support range requests")])
