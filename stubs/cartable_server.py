#!/usr/bin/env python3
"""Stand-in for the cartable app's server, which can't be had here: a small HTTP server on
127.0.0.1:5010, Python standard library only, serving the calls that ApiClient and UpdateManager
make from its own in-memory data. Its SMS gateway is a stand-in too: a code it "sends" is printed
as one line, "SMS <phone> <code>", on standard output.

Run: python3 stubs/cartable_server.py   (the app reaches it through stubs/hosts)
"""
import json
import secrets
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOST, PORT = "127.0.0.1", 5010
CSRF_COOKIE = "nb_csrf_token_cartable"
CSRF = secrets.token_hex(16)
SMS_INTERVAL = 60

# id, username, nickname, phone, password, roles
USERS = {u[0]: dict(zip(("id", "username", "nickname", "phone", "password", "roles"), u)) for u in [
    (1, "sarparast", "رضا سرپرست", "09120000001", "pass1", ["sarparast_p"]),
    (2, "site", "علی کارگاه", "09120000002", "pass2", ["Site_Supervisor"]),
    (3, "acct", "مریم حسابدار", "09120000003", "pass3", ["accounting"]),
    (4, "manager", "حسن مدیر", "09120000004", "pass4", ["project_manager"]),
    (5, "tech", "سارا فنی", "09120000005", "pass5", ["technical_office"]),
    (6, "deputy", "نادر معاون", "09120000006", "pass6", ["deputy"]),
    (7, "finance", "لیلا مالی", "09120000007", "pass7", ["finance"]),
]}
# The stand-in's user who holds each stage; a statement's assignee follows its stage.
STAGE_USER = {"initial": 1, "site_review": 2, "accounting_review": 3, "manager_review": 4,
              "project_review": 4, "technical_review": 5, "management_review": 6,
              "financial_review": 7, "completed": None}
# The rules of CartableItem.actionFor: the key each in_review stage's assignee may trigger.
APPROVALS = {"site_review": "svsiteappr1", "accounting_review": "svacctappr1",
             "manager_review": "svmgrappr1", "technical_review": "775oj3t97m4",
             "management_review": "svmgmtappr1", "financial_review": "svfinappr1"}
NEXT_STAGE = {"site_review": "accounting_review", "accounting_review": "manager_review",
              "manager_review": "technical_review", "technical_review": "management_review",
              "management_review": "financial_review", "financial_review": "completed"}
SEND = "ibbi6mcv3qz"
RELEASE = {"versionCode": 2, "versionName": "1.1", "path": "/download/cartable-1.1.apk"}

PROJECTS = [{"id": 1, "title": "پروژه مسکونی پردیس", "project_name": "پردیس", "project_code": "P-101"},
            {"id": 2, "title": "پروژه پل شهید کاظمی", "project_name": "پل کاظمی", "project_code": "P-202"}]
STATES = [("draft", "initial"), ("returned", "initial"), ("in_review", "site_review"),
          ("in_review", "accounting_review"), ("in_review", "manager_review"),
          ("in_review", "project_review"), ("in_review", "technical_review"),
          ("in_review", "management_review"), ("in_review", "financial_review"),
          ("approved", "completed"), ("rejected", "accounting_review")]


def now():
    return time.strftime("%Y-%m-%dT%H:%M:%S.000Z", time.gmtime())


def person(user_id):
    user = USERS.get(user_id)
    return user and {"id": user["id"], "nickname": user["nickname"], "username": user["username"]}


def statement(n):
    status, stage = STATES[(n - 1) % len(STATES)]
    gross = 100_000_000 + n * 7_500_000
    return {"id": n, "sv_number": str(1400 + n), "title": "صورت‌وضعیت شماره %d" % n,
            "status": status, "stage": stage, "period_no": (n - 1) % 6 + 1,
            "from_date": "1405/0%d/01" % ((n - 1) % 6 + 1), "to_date": "1405/0%d/30" % ((n - 1) % 6 + 1),
            "jalali_date": "1405/07/%02d" % n, "doc_date": "1405/07/%02d" % n,
            "description": "کارکرد دوره %d" % n, "action_reason": "اصلاح مقادیر" if status == "returned" else None,
            "gross_amount": gross, "net_amount": gross * 9 // 10,
            "createdAt": "2026-09-%02dT08:30:00.000Z" % n, "updatedAt": "2026-09-%02dT08:30:00.000Z" % n,
            "project": PROJECTS[n % 2], "assignee": person(STAGE_USER[stage]), "User": person(1),
            "items": [{"title": "بتن‌ریزی", "quantity": 10 * n, "unit": "مترمکعب", "amount": gross // 2},
                      {"title": "آرماتوربندی", "quantity": 2 * n, "unit": "تن", "amount": gross // 2}]}


STATEMENTS = {n: statement(n) for n in range(1, 25)}
TOKENS = {}  # token -> user id
SMS_CODES = {}  # phone -> code
SMS_SENT = {}  # phone -> time of the last request


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def allowed_workflow(row, user):
    """The one workflow key that this user may trigger on the statement, or None."""
    status, stage = row["status"], row["stage"]
    if status in ("draft", "returned") and stage == "initial" and "sarparast_p" in user["roles"]:
        return SEND
    if status != "in_review":
        return None
    mine = (row["assignee"] or {}).get("id") == user["id"]
    if stage == "site_review" and (mine or "Site_Supervisor" in user["roles"]):
        return APPROVALS[stage]
    return APPROVALS.get(stage) if mine else None


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        self.handle_api("GET")

    def do_POST(self):
        self.handle_api("POST")

    def handle_api(self, method):
        url = urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        route = (method, url.path.rstrip("/") or "/")
        try:
            if route == ("GET", "/update.json"):
                return self.reply(200, {k: RELEASE[k] for k in ("versionCode", "versionName")}
                                  | {"url": "http://%s%s" % (self.headers["Host"], RELEASE["path"])})
            if method == "POST" and self.headers.get("X-CSRF-Token") != CSRF:
                raise ApiError(403, "CSRF token mismatch")
            handler = ROUTES.get(route)
            if handler is None:
                raise ApiError(404, "Not found")
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}") if method == "POST" else {}
            self.reply(200, handler(self, query, body))
        except ApiError as error:
            self.reply(error.status, {"errors": [{"message": str(error)}]})

    def reply(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if self.path.split("?")[0] in ("/api", "/api/", "/api/auth:check"):
            self.send_header("Set-Cookie", "%s=%s; Path=/" % (CSRF_COOKIE, CSRF))
        self.end_headers()
        self.wfile.write(data)

    def user(self):
        header = self.headers.get("Authorization", "")
        user_id = TOKENS.get(header[7:]) if header.startswith("Bearer ") else None
        if user_id is None:
            raise ApiError(401, "Unauthenticated")
        return USERS[user_id]


def public(user):
    return {k: user[k] for k in ("id", "username", "nickname", "phone")}


def index(handler, query, body):
    return {"data": {"name": "cartable"}}


def sign_in(handler, query, body):
    kind = handler.headers.get("X-Authenticator")
    if kind == "basic":
        account = body.get("account")
        user = next((u for u in USERS.values()
                     if account in (u["username"], u["phone"]) and u["password"] == body.get("password")), None)
        if user is None:
            raise ApiError(401, "نام کاربری یا گذرواژه صحیح نیست.")
    elif kind == "sms":
        phone = body.get("uuid")
        if not phone or SMS_CODES.get(phone) != body.get("code"):
            raise ApiError(400, "کد پیامکی صحیح نیست.")
        del SMS_CODES[phone]
        user = next(u for u in USERS.values() if u["phone"] == phone)
    else:
        raise ApiError(400, "Unknown authenticator")
    token = secrets.token_hex(24)
    TOKENS[token] = user["id"]
    return {"data": {"token": token, "user": public(user)}}


def sms_create(handler, query, body):
    phone = body.get("uuid")
    if not any(u["phone"] == phone for u in USERS.values()):
        raise ApiError(400, "شماره در سامانه ثبت نشده است.")
    if time.monotonic() - SMS_SENT.get(phone, -SMS_INTERVAL) < SMS_INTERVAL:
        raise ApiError(429, "Too many requests")
    SMS_SENT[phone] = time.monotonic()
    SMS_CODES[phone] = "%06d" % secrets.randbelow(1_000_000)
    print("SMS %s %s" % (phone, SMS_CODES[phone]), flush=True)
    return {"data": {"uuid": phone}}


def auth_check(handler, query, body):
    return {"data": public(handler.user())}


def user_get(handler, query, body):
    handler.user()
    user = USERS.get(int(query.get("filterByTk", "0") or 0))
    if user is None:
        raise ApiError(404, "User not found")
    return {"data": public(user) | {"roles": [{"name": r} for r in user["roles"]]}}


def statement_list(handler, query, body):
    handler.user()
    size, page = int(query.get("pageSize", 20)), int(query.get("page", 1))
    rows = [STATEMENTS[k] for k in sorted(STATEMENTS)]
    return {"data": rows[(page - 1) * size:page * size],
            "meta": {"count": len(rows), "page": page, "pageSize": size}}


def find(query):
    row = STATEMENTS.get(int(query.get("filterByTk", "0") or 0))
    if row is None:
        raise ApiError(404, "صورت‌وضعیت یافت نشد.")
    return row


def statement_get(handler, query, body):
    handler.user()
    return {"data": find(query)}


def trigger(handler, query, body):
    user = handler.user()
    row = find(query)
    if body.get("password") != user["password"]:
        raise ApiError(400, "گذرواژه صحیح نیست.")
    workflow = query.get("triggerWorkflows")
    if workflow is None or workflow != allowed_workflow(row, user):
        raise ApiError(403, "شما مجاز به این اقدام نیستید.")
    if workflow == SEND:
        row["status"], row["stage"] = "in_review", "site_review"
    else:
        row["stage"] = NEXT_STAGE[row["stage"]]
        if row["stage"] == "completed":
            row["status"] = "approved"
    row["assignee"] = person(STAGE_USER[row["stage"]])
    row["updatedAt"] = now()
    return {"data": row}


ROUTES = {("GET", "/api"): index, ("POST", "/api/auth:signIn"): sign_in,
          ("POST", "/api/smsOTP:publicCreate"): sms_create, ("GET", "/api/auth:check"): auth_check,
          ("GET", "/api/users:get"): user_get, ("GET", "/api/c_sv:list"): statement_list,
          ("GET", "/api/c_sv:get"): statement_get, ("POST", "/api/c_sv:trigger"): trigger}

if __name__ == "__main__":
    server = ThreadingHTTPServer((HOST, PORT), Handler)
    print("cartable stand-in listening on http://%s:%d" % (HOST, PORT), flush=True)
    server.serve_forever()
