#!/usr/bin/env python3
"""Stands in for Amazon S3, for the PutObject requests the AWS SDK sends to a path-style endpoint:
PUT /BUCKET/KEY decodes the body from aws-chunked when the SDK signed it chunk by chunk (as it does
over plain HTTP), checks it against its Content-MD5, stores it as DIR/BUCKET/KEY, answers with its
MD5 as the ETag, and appends "KEY CONTENT-TYPE" to DIR/puts.log in the order the objects arrive.
Signatures are not checked.

Usage: s3_server.py DIR [--host 127.0.0.1] [--port N]"""
import base64
import hashlib
import os
from urllib.parse import unquote, urlparse

from stubserver import Handler, main


def decode_aws_chunked(data):
    out, i = bytearray(), 0
    while True:
        j = data.index(b"\r\n", i)
        size = int(data[i:j].split(b";")[0], 16)
        if size == 0:
            return bytes(out)
        out += data[j + 2:j + 2 + size]
        i = j + 2 + size + 2


class S3(Handler):
    def do_PUT(self):
        data = self.read_body()
        if self.headers.get("x-amz-content-sha256", "").startswith("STREAMING-"):
            data = decode_aws_chunked(data)
        md5 = hashlib.md5(data)
        expected = base64.b64encode(md5.digest()).decode()
        if self.headers.get("Content-MD5", expected) != expected:
            return self.reply(400, b"<Error><Code>BadDigest</Code></Error>", {"Content-Type": "application/xml"})
        bucket, _, key = unquote(urlparse(self.path).path).lstrip("/").partition("/")
        path = os.path.realpath(os.path.join(self.root, bucket, key))
        if not key or not path.startswith(self.root + os.sep):
            return self.reply(400, b"<Error><Code>InvalidArgument</Code></Error>", {"Content-Type": "application/xml"})
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
        with open(os.path.join(self.root, "puts.log"), "a") as log:
            log.write(f"{key} {self.headers.get('Content-Type')}\n")
        self.reply(200, b"", {"ETag": f'"{md5.hexdigest()}"'})


if __name__ == "__main__":
    main(S3, "Accepts S3 PutObject requests.")
