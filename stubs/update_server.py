#!/usr/bin/env python3
"""Stand-in for the update platform, which can't be had here.

Serves, on 127.0.0.1, what RetailUpdate.checkUpdate asks of <servername>/cis/process (the
versions newer than current_version, for a request signed as RetailUpdate.md5 signs it) and
what UpdateProcess and BaseProcess download from <serverurl>/wdk?action=retail.pub&method=download
(a zip built from the folders of --packages, the same bytes each time).

    python3 stubs/update_server.py --port 8090 --packages stubs/packages [--secret S]
"""
import argparse
import hashlib
import io
import json
import os
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DEVICE_SECRET = "DEVICE_SECRET_PLACEHOLDER"  # RetailUpdate.devicesecret


def java_md5(text):
    """MD5 over the low byte of each UTF-16 char, the bytes that RetailUpdate.md5 takes."""
    return hashlib.md5(text.encode("utf-16-le")[::2]).hexdigest()


def version_key(version):
    return tuple(int(part) for part in version.split("."))


def zip_folder(folder):
    """The folder's files, sorted, with fixed dates and modes, so that the bytes never change."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        for dirpath, dirnames, filenames in os.walk(folder):
            dirnames.sort()
            for name in sorted(filenames):
                path = os.path.join(dirpath, name)
                info = zipfile.ZipInfo(os.path.relpath(path, folder).replace(os.sep, "/"), (1980, 1, 1, 0, 0, 0))
                info.compress_type = zipfile.ZIP_DEFLATED
                info.external_attr = 0o644 << 16
                with open(path, "rb") as f:
                    z.writestr(info, f.read())
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        query = parse_qs(url.query)
        if url.path.endswith("/cis/process"):
            self.versions(form)
        elif url.path.endswith("/wdk") and query.get("action") == ["retail.pub"] and query.get("method") == ["download"]:
            self.download(form)
        else:
            self.send(404, b"not found", "text/plain")

    def versions(self, form):
        msg = form.get("businessmsg", "")
        print("businessmsg: " + msg, flush=True)
        if form.get("sign") != java_md5(form.get("head", "") + msg + self.server.secret):
            return self.send_json({"ALInfoError": {"Sucess": "0"}})
        current = version_key(json.loads(msg).get("current_version") or "0")
        packages = self.server.packages
        infos = []
        for version in sorted(os.listdir(packages), key=version_key):
            if os.path.isdir(os.path.join(packages, version)) and version_key(version) > current:
                data = zip_folder(os.path.join(packages, version))
                infos.append({"version_name": version, "file_id": version,
                              "file_md": hashlib.md5(data).hexdigest(), "file_size": len(data)})
        self.send_json({"ALInfoError": {"Sucess": "1"}, "version_infos": infos})

    def download(self, form):
        folder = None
        if "fileid" in form:
            folder = os.path.join(self.server.packages, form["fileid"])
        elif "type" in form and "version" in form:
            folder = os.path.join(self.server.packages, form["version"], form["type"])
        if folder is None or not os.path.isdir(folder):
            return self.send(404, b"not found", "text/plain")
        self.send(200, zip_folder(folder), "application/zip")

    def send_json(self, obj):
        self.send(200, json.dumps(obj).encode("utf-8"), "application/json;charset=UTF-8")

    def send(self, status, data, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the update platform")
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--packages", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "packages"))
    parser.add_argument("--secret", default=DEVICE_SECRET)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.packages = args.packages
    server.secret = args.secret
    print("update platform stand-in on 127.0.0.1:%d, packages %s" % (args.port, args.packages), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
