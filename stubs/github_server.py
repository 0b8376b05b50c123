#!/usr/bin/env python3
"""Stands in for the GitHub REST API, for the calls the GitHub client makes when a site is published
to github:OWNER/REPO: the token's user, the repository (any name exists; its default branch is
main), releases by tag, creating a release (refused when its tag exists) and uploading its assets,
which are stored as DIR/releases/TAG/NAME, a commit's tree, and the git data API (blobs, trees,
commits, refs).
Whenever a branch is created or moved its files are written out as DIR/branches/BRANCH/PATH. Every
request is appended to DIR/requests.log as "METHOD PATH". Tokens are not checked.

Usage: github_server.py DIR [--host 127.0.0.1] [--port N]"""
import base64
import hashlib
import json
import os
import re
import shutil
from urllib.parse import parse_qs, unquote, urlparse

from stubserver import Handler, main

blobs, trees, commits, releases = {}, {"empty": {}}, {}, {}
refs = {}


def sha(*parts):
    return hashlib.sha1(repr(parts).encode()).hexdigest()


commits[sha("initial")] = "empty"
refs["heads/main"] = sha("initial")


class GitHub(Handler):
    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route(self.headers.get("X-HTTP-Method-Override", "POST"))

    def do_PATCH(self):
        self.route("PATCH")

    def route(self, method):
        url = urlparse(self.path)
        path = unquote(url.path)
        with open(os.path.join(self.root, "requests.log"), "a") as log:
            log.write(f"{method} {path}\n")
        self.base = f"http://{self.headers['Host']}"
        body = self.read_body() if method != "GET" else b""
        for pattern, handler in ROUTES:
            match = re.fullmatch(pattern, f"{method} {path}")
            if match:
                status, reply = handler(self, *match.groups(), body=body, query=parse_qs(url.query))
                return self.reply(status, json.dumps(reply).encode(), {"Content-Type": "application/json"})
        self.reply(404, b'{"message": "Not Found"}', {"Content-Type": "application/json"})

    def user(self, **_):
        return 200, {"login": "stand-in", "id": 1, "type": "User"}

    def repo(self, owner, name, **_):
        url = f"{self.base}/repos/{owner}/{name}"
        return 200, {"id": 1, "name": name, "full_name": f"{owner}/{name}", "owner": {"login": owner},
                     "default_branch": "main", "url": url, "html_url": url}

    def release_json(self, owner, name, tag):
        number = list(releases).index(tag) + 1
        url = f"{self.base}/repos/{owner}/{name}/releases/{number}"
        return {"id": number, "tag_name": tag, "name": releases[tag]["name"], "body": releases[tag]["body"],
                "url": url, "html_url": url, "assets_url": url + "/assets", "draft": False, "prerelease": False,
                "upload_url": f"{self.base}/uploads/{owner}/{name}/releases/{tag}/assets{{?name,label}}"}

    def release_by_tag(self, owner, name, tag, **_):
        return (200, self.release_json(owner, name, tag)) if tag in releases else (404, {"message": "Not Found"})

    def create_release(self, owner, name, body, **_):
        request = json.loads(body)
        tag = request["tag_name"]
        if tag in releases:
            return 422, {"message": "Validation Failed",
                         "errors": [{"resource": "Release", "code": "already_exists", "field": "tag_name"}]}
        releases[tag] = request
        os.makedirs(os.path.join(self.root, "releases", tag), exist_ok=True)
        return 201, self.release_json(owner, name, tag)

    def upload_asset(self, owner, name, tag, body, query, **_):
        asset = os.path.basename(query["name"][0])
        with open(os.path.join(self.root, "releases", tag, asset), "wb") as f:
            f.write(body)
        return 201, {"id": len(body), "name": asset, "size": len(body), "state": "uploaded",
                     "content_type": self.headers.get("Content-Type"),
                     "url": f"{self.base}/repos/{owner}/{name}/releases/assets/{asset}",
                     "browser_download_url": f"{self.base}/{owner}/{name}/releases/download/{tag}/{asset}"}

    def ref_json(self, owner, name, ref):
        base = f"{self.base}/repos/{owner}/{name}/git"
        return {"ref": f"refs/{ref}", "url": f"{base}/refs/{ref}",
                "object": {"sha": refs[ref], "type": "commit", "url": f"{base}/commits/{refs[ref]}"}}

    def get_ref(self, owner, name, ref, **_):
        return (200, self.ref_json(owner, name, ref)) if ref in refs else (404, {"message": "Not Found"})

    def set_ref(self, owner, name, ref, commit):
        refs[ref] = commit
        if ref.startswith("heads/"):
            out = os.path.join(self.root, "branches", ref[len("heads/"):])
            shutil.rmtree(out, ignore_errors=True)
            for path, data in trees[commits[commit]].items():
                os.makedirs(os.path.dirname(os.path.join(out, path)), exist_ok=True)
                with open(os.path.join(out, path), "wb") as f:
                    f.write(data)
        return self.ref_json(owner, name, ref)

    def create_ref(self, owner, name, body, **_):
        request = json.loads(body)
        ref = request["ref"][len("refs/"):]
        if ref in refs:
            return 422, {"message": "Reference already exists"}
        return 201, self.set_ref(owner, name, ref, request["sha"])

    def update_ref(self, owner, name, ref, body, **_):
        return 200, self.set_ref(owner, name, ref, json.loads(body)["sha"])

    def create_blob(self, owner, name, body, **_):
        request = json.loads(body)
        data = base64.b64decode(request["content"]) if request.get("encoding") == "base64" else request["content"].encode()
        blobs[sha("blob", data)] = data
        return 201, {"sha": sha("blob", data), "url": f"{self.base}/repos/{owner}/{name}/git/blobs/{sha('blob', data)}"}

    def create_tree(self, owner, name, body, **_):
        request = json.loads(body)
        base = request.get("base_tree")
        if base and base not in trees:
            return 422, {"message": "base_tree is not a valid tree oid"}
        files = dict(trees[base]) if base else {}
        for entry in request["tree"]:
            if "content" in entry:
                files[entry["path"]] = entry["content"].encode()
            elif entry.get("sha"):
                files[entry["path"]] = blobs[entry["sha"]]
            else:
                files.pop(entry["path"], None)
        tree = sha("tree", sorted(files.items()))
        trees[tree] = files
        return 201, {"sha": tree, "url": f"{self.base}/repos/{owner}/{name}/git/trees/{tree}", "tree": []}

    def get_commit(self, owner, name, commit, **_):
        if commit not in commits:
            return 404, {"message": "Not Found"}
        url = f"{self.base}/repos/{owner}/{name}/git/trees/{commits[commit]}"
        return 200, {"sha": commit, "url": f"{self.base}/repos/{owner}/{name}/commits/{commit}",
                     "commit": {"tree": {"sha": commits[commit], "url": url}}}

    def create_commit(self, owner, name, body, **_):
        request = json.loads(body)
        commit = sha("commit", request["tree"], request["message"], request.get("parents"))
        commits[commit] = request["tree"]
        base = f"{self.base}/repos/{owner}/{name}/git"
        return 201, {"sha": commit, "url": f"{base}/commits/{commit}", "message": request["message"],
                     "tree": {"sha": request["tree"], "url": f"{base}/trees/{request['tree']}"},
                     "parents": [{"sha": p} for p in request.get("parents", [])]}


REPO = r"/repos/([^/]+)/([^/]+)"
ROUTES = [
    (r"GET /user", GitHub.user),
    (rf"GET {REPO}", GitHub.repo),
    (rf"GET {REPO}/releases/tags/(.+)", GitHub.release_by_tag),
    (rf"POST {REPO}/releases", GitHub.create_release),
    (r"POST /uploads/([^/]+)/([^/]+)/releases/(.+)/assets", GitHub.upload_asset),
    (rf"GET {REPO}/git/refs?/(.+)", GitHub.get_ref),
    (rf"POST {REPO}/git/refs", GitHub.create_ref),
    (rf"PATCH {REPO}/git/refs/(.+)", GitHub.update_ref),
    (rf"POST {REPO}/git/blobs", GitHub.create_blob),
    (rf"POST {REPO}/git/trees", GitHub.create_tree),
    (rf"GET {REPO}/commits/([0-9a-f]+)", GitHub.get_commit),
    (rf"POST {REPO}/git/commits", GitHub.create_commit),
]

if __name__ == "__main__":
    main(GitHub, "Answers the GitHub API calls of a site publication.")
