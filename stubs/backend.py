"""Stand-in for the app's backend (https://api.drama.example).

Used here because the real one can't be had. Listens on 127.0.0.1 on the port
given as first argument (default 8765); state in memory. Reads data.json and
cover.png (the placeholder for every cover) next to this file.

Usage: python3 stubs/backend.py PORT
"""
import base64, json, os, random, re, string, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
DRAMAS = {d["id"]: d for d in DATA["dramas"]}
CONFIG = DATA["config"]
CODES = {k.upper(): v for k, v in DATA["codes"].items()}
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "cover.png"), "rb") as f:
    COVER = f.read()

LOCK = threading.Lock()
USERS = {}          # fp -> user
USED_CODES = set()  # redeem codes already used
INVITED = set()     # fps already counted for an invite
UV = {}             # id -> visit count


def now_ms():
    return int(time.time() * 1000)


def rand_code(chars, n, field):
    while True:
        c = "".join(random.choice(chars) for _ in range(n))
        if all(u[field] != c for u in USERS.values()):
            return c


def user(fp):
    """User for fp, created on first sight. Call with LOCK held."""
    if fp not in USERS:
        USERS[fp] = {
            "vipExpire": 0,
            "vipCode": rand_code(string.ascii_uppercase + string.digits, 8, "vipCode"),
            "inviteCode": rand_code(string.ascii_lowercase + string.digits, 6, "inviteCode"),
            "inviteCount": 0, "invite_paid": 0, "tasks": [],
        }
    return USERS[fp]


def add_days(u, days):
    u["vipExpire"] = max(u["vipExpire"], now_ms()) + days * 86400000


def to_int(v, default=0):
    try:
        return int(v)
    except (TypeError, ValueError):
        return default


def item(d):
    return {
        "video_id": d["id"], "title": d["title"], "cover": "/cover/%d.jpg" % d["id"],
        "tags": d["tags"], "play_count_text": d["play_count_text"], "show_new": d["new"],
        "today_eps": d["today_eps"], "serialize_status_text": d["status"],
    }


def page_of(items, q, default_limit):
    page = max(1, to_int(q.get("page"), 1))
    limit = max(1, to_int(q.get("limit"), default_limit))
    return [item(d) for d in items[(page - 1) * limit: page * limit]]


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def ok(self, data, **extra):
        self.send(200, {"errcode": 0, **extra, "data": data})

    def err(self, code, error, **extra):
        self.send(200, {"errcode": code, "error": error, **extra})

    def not_found(self):
        self.send(404, {"errcode": 404, "error": "not found"})

    def body(self):
        raw = self.rfile.read(to_int(self.headers.get("Content-Length"))).decode("utf-8", "replace")
        if "json" in (self.headers.get("Content-Type") or ""):
            try:
                obj = json.loads(raw or "{}")
                return obj if isinstance(obj, dict) else {}
            except ValueError:
                return {}
        return {k: v[0] for k, v in parse_qs(raw).items()}

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        p = url.path
        if p == "/api/theater/exploreList":
            items = [d for d in DRAMAS.values() if not q.get("theme") or d["theme"] == q["theme"]]
            if q.get("sort") == "new":
                items.sort(key=lambda d: (d["added"], d["id"]), reverse=True)
            else:
                items.sort(key=lambda d: d["plays"], reverse=True)
            self.ok({"list": page_of(items, q, 20)})
        elif p == "/api/search/result":
            kw = q.get("keyword", "").strip().lower()
            items = [d for d in DRAMAS.values() if kw and (
                kw in d["title"].lower() or any(kw in t.lower() for t in d["tags"]))]
            self.ok({"list": page_of(items, q, 48)})
        elif p == "/get-detail":
            d = DRAMAS.get(to_int(q.get("id")))
            if not d:
                return self.err(1, "剧集不存在")
            self.ok({
                "playlet_id": d["id"], "video_title": d["title"], "cover": "/cover/%d.jpg" % d["id"],
                "description": d["description"], "serialize_status_text": d["status"],
                "chase_count": d["chase_count"], "tags": d["tags"],
                "episodes": [{"sort": n, "title": "第%d集" % n} for n in range(1, d["episodes"] + 1)],
            })
        elif p == "/get-play":
            d, ep = DRAMAS.get(to_int(q.get("id"))), to_int(q.get("ep"))
            with LOCK:
                u = user(q.get("fp", ""))
                vip = u["vipExpire"] > now_ms()
            if not d or not 1 <= ep <= d["episodes"]:
                return self.err(1, "该集不存在")
            locked = ep > d["episodes"] - CONFIG["unlock"].get(str(d["id"]), 0)
            if locked and not vip:
                return self.err(2, "locked", msg="该集为超前内容")
            self.ok({"video_url": "/hls/%d/%d.m3u8" % (d["id"], ep)})
        elif re.fullmatch(r"/hls/\d+/\d+\.m3u8", p):
            vid, ep = map(int, re.findall(r"\d+", p)[:2])
            if vid not in DRAMAS or not 1 <= ep <= DRAMAS[vid]["episodes"]:
                return self.not_found()
            text = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    "#EXTINF:10.0,\n/hls/%d/%d/0.ts\n#EXT-X-ENDLIST\n" % (vid, ep))
            self.send(200, text.encode(), "application/vnd.apple.mpegurl")
        elif re.fullmatch(r"/cover/\d+\.jpg", p):
            if int(re.findall(r"\d+", p)[0]) not in DRAMAS:
                return self.not_found()
            self.send(200, COVER, "image/png")  # one plain placeholder for every known drama
        elif p == "/api/me":
            with LOCK:
                u = user(q.get("fp", ""))
                data = {k: u[k] for k in ("vipExpire", "inviteCount", "invite_paid", "vipCode", "inviteCode")}
                data["pending"] = sum(t["status"] == "pending" for t in u["tasks"])
                data["tasks"] = [dict(t) for t in reversed(u["tasks"])]  # newest first
            self.ok(data)
        elif p == "/api/config":
            self.ok(CONFIG)
        elif p == "/api/uv":
            with LOCK:
                if "fp" in q:
                    user(q["fp"])
                key = q.get("id", "")
                UV[key] = n = UV.get(key, 0) + 1
            self.ok({"uv": n})
        else:
            self.not_found()

    def do_POST(self):
        p = urlparse(self.path).path
        b = self.body()
        fp = str(b.get("fp") or "")
        if p == "/api/vip/redeem":
            code = str(b.get("code") or "").strip().upper()
            with LOCK:
                u = user(fp)
                if code in CODES and code not in USED_CODES:
                    USED_CODES.add(code)
                    add_days(u, CODES[code])
                    reply = ({"vipExpire": u["vipExpire"]}, "兑换成功，会员+%d天" % CODES[code])
                else:
                    reply = next((({"fp": ofp, "vipExpire": o["vipExpire"]}, "身份已恢复")
                                  for ofp, o in USERS.items() if code and o["vipCode"] == code), None)
            if reply:
                return self.ok(reply[0], ok=True, msg=reply[1])
            self.err(1, "兑换码无效或已使用")
        elif p == "/api/shot":
            with LOCK:
                user(fp)
            img = str(b.get("img") or "")
            pre = "data:image/jpeg;base64,"
            try:
                valid = img.startswith(pre) and base64.b64decode(img[len(pre):], validate=True)[:2] == b"\xff\xd8"
            except ValueError:
                valid = False
            if not valid:
                return self.err(1, "图片无效，请重新选择截图")
            task = CONFIG["task"]
            auto = task.get("auto", 0)
            with LOCK:
                u = USERS[fp]
                u["tasks"].append({"status": "ok" if auto == 1 else "pending", "ts": int(time.time()),
                                   "title": b.get("title") or "评论任务"})
                if auto == 1:
                    add_days(u, task["days"])
            self.ok({"auto": auto, "days": task["days"]})
        elif p == "/api/invite/hit":
            ref = str(b.get("ref") or "")
            with LOCK:
                me = user(fp)
                inviter = next((o for o in USERS.values() if ref and o["inviteCode"] == ref), None)
                if inviter and inviter is not me and fp not in INVITED:
                    INVITED.add(fp)
                    inviter["inviteCount"] += 1
                    inviter["invite_paid"] += 1
                    add_days(inviter, CONFIG["vipAct"]["per"])
            self.send(200, {"errcode": 0})
        else:
            self.not_found()


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("backend on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
