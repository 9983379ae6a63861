# Stand-in for the EvdeBex ticket server (REST API of data/ApiService.kt) for runs and tests; in memory, loopback only.
"""EvdeBex stub ticket server (contract: the app's data/ApiService.kt; Python 3.11 standard library only).

Usage: python3 stubs/ticket_server.py [--port N] [--release-version-code N] [--release-min-version-code N]
                                      [--release-damaged] [--no-release]
Listens on 127.0.0.1 (--port 0, the default, picks a free port), prints one line
"EVDEBEX_STUB http://127.0.0.1:PORT/api/v1/" and serves until killed. Stub-only calls: GET /_stub/outbox
({"mails": [{"to", "code"} for e-mailed 2FA codes, {"to", "kind": "invitation", "contact_id", "company"}]}) and
GET /_stub/devices ({"devices": [{"platform", "token", "device_name", "email"}]}, push registrations per session).

Seed data (every password is "secret"):
  Services: Support (1), Billing (2). Support phone +420 800 123 456.
  Companies: Acme s.r.o. (1), Globex (2), Umbrella Corp (4), Hooli (5), Stark Industries (7) in Support;
             Initech (3), Wayne Enterprises (6) in Billing.
  Queues: Support: General (1, default), Hardware (2), Network (3); Billing: Invoices (4, default), Payments (5).
  Agents (area "agent", ids in brackets, no 2FA): agent@example.test Alex Agent [1] (Support, +420 777 100 001),
    agent2@example.test Bea Agent [2] (Support), billing@example.test Bill Billing [3] (Billing),
    setup@example.test Sam Setup [4] (no service: 403 account_setup_required).
  Customers (area "portal"; contact ids in brackets):
    anna@example.test   Anna Novak [101] at Acme, may view company tickets.
    multi@example.test  Max Multi [103] at Acme and [104] at Initech: 409 context_required without contact_id.
    totp@example.test   Tom Totp [105] at Globex; 2FA by app: TOTP (RFC 6238, HMAC-SHA1, 30 s, 6 digits) with
                        base32 secret JBSWY3DPEHPK3PXP; recovery codes RECOV-0001, RECOV-0002 (single use).
    mail@example.test   Mia Mail [106] at Globex; 2FA by e-mail: a login without code "mails" a fresh 6-digit
                        code to GET /_stub/outbox (the latest one counts, once); recovery code RECOV-0003.
    Contacts without a login: Carl Client [102] at Acme, Gina Green [107] at Globex, Uma Umbrella [108],
    Hank Hooli [109], Tony Stark [112], Ivan Initech [110], Wendy Wayne [111].
  Login checks, in order: credentials (and area), setup, context, two-factor (TOTP accepts the previous and next
  30 s step too; a recovery code works for either method). New contacts get ids from 201.
  Tickets: T-1001..T-1032 in Support (all statuses and priorities; T-1001 is Anna's, high, open, assigned to
    Alex, with an attachment error-log.txt and an internal note), T-1033 an internal Support ticket (Alex to Bea),
    T-1034..T-1036 in Billing. Times are relative to the server start, so SLA figures vary.
"""
import argparse
import base64
import hashlib
import hmac
import json
import math
import re
import secrets
import struct
import sys
import threading
import time
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, unquote, urlsplit

STATUSES = ["new", "open", "waiting_customer", "resolved", "closed"]
CLOSED = {"resolved", "closed"}
PRIORITIES = ["low", "normal", "high"]
FIRST_RESPONSE_H = {"high": 1, "normal": 4, "low": 8}
RESOLUTION_H = {"high": 8, "normal": 24, "low": 72}
SUPPORT_PHONE = "+420 800 123 456"
MAX_FILE = 10 * 1024 * 1024
PASSWORD = "secret"
LOCK = threading.Lock()
BASE = ""  # http://127.0.0.1:PORT/api/v1/ once bound

def now():
    return datetime.now(timezone.utc).replace(microsecond=0)

def iso(dt):
    return dt.isoformat() if dt else None

class ApiErr(Exception):
    """An error answer: HTTP status and ApiError body."""

    def __init__(self, status, message, **extra):
        super().__init__(message)
        self.status, self.body = status, {"message": message, **extra}

def invalid(errors):
    # The message is the first error's, as the app shows it where no field does.
    return ApiErr(422, next(iter(errors.values())), errors={k: [v] for k, v in errors.items()})


# ── Store ──────────────────────────────────────────────────────────────────────────────────────────

services = {1: {"id": 1, "name": "Support"}, 2: {"id": 2, "name": "Billing"}}
companies = {i: {"id": i, "name": n, "service_id": s} for i, n, s in [
    (1, "Acme s.r.o.", 1), (2, "Globex", 1), (3, "Initech", 2), (4, "Umbrella Corp", 1), (5, "Hooli", 1),
    (6, "Wayne Enterprises", 2), (7, "Stark Industries", 1)]}
queues = {i: {"id": i, "name": n, "service_id": s, "is_default": d} for i, n, s, d in [
    (1, "General", 1, True), (2, "Hardware", 1, False), (3, "Network", 1, False),
    (4, "Invoices", 2, True), (5, "Payments", 2, False)]}
# users: agents and customer logins; a customer's contacts are its contexts
users = {}
contacts = {}
tickets = {}  # id -> ticket
attachments = {}  # id -> {id, name, mime_type, data, message}
sessions = {}  # bearer -> {user_id, contact_id, device_name, devices}
outbox = []
release = {}
counters = {"contact": 200, "ticket": 0, "message": 0, "attachment": 0}

def next_id(kind):
    counters[kind] += 1
    return counters[kind]

def add_user(uid, kind, email, name, phone=None, service_ids=(), two_factor=None, recovery=(), locale="en"):
    users[uid] = {"id": uid, "kind": kind, "email": email, "name": name, "phone": phone,
                  "service_ids": list(service_ids), "two_factor": two_factor, "recovery": set(recovery),
                  "email_code": None, "locale": locale, "deletion_requested_at": None}

def add_contact(cid, name, email, company_id, login_id=None, phone=None, company_view=False):
    contacts[cid] = {"id": cid, "name": name, "email": email, "company_id": company_id, "login_id": login_id,
                     "phone": phone, "can_view_company_tickets": company_view}

def seed(start):
    add_user(1, "agent", "agent@example.test", "Alex Agent", "+420 777 100 001", [1])
    add_user(2, "agent", "agent2@example.test", "Bea Agent", "+420 777 100 002", [1])
    add_user(3, "agent", "billing@example.test", "Bill Billing", "+420 777 100 003", [2])
    add_user(4, "agent", "setup@example.test", "Sam Setup", "+420 777 100 004", [])
    add_user(11, "customer", "anna@example.test", "Anna Novak", locale="cs")
    add_user(12, "customer", "multi@example.test", "Max Multi")
    add_user(13, "customer", "totp@example.test", "Tom Totp", two_factor="app", recovery=["RECOV-0001", "RECOV-0002"])
    add_user(14, "customer", "mail@example.test", "Mia Mail", two_factor="email", recovery=["RECOV-0003"])
    users[13]["totp_secret"] = "JBSWY3DPEHPK3PXP"
    add_contact(101, "Anna Novak", "anna@example.test", 1, 11, "+420 601 111 222", company_view=True)
    add_contact(102, "Carl Client", "carl@example.test", 1, None, "+420 601 111 333")
    add_contact(103, "Max Multi", "multi@example.test", 1, 12, "+420 602 222 111")
    add_contact(104, "Max Multi", "multi@example.test", 3, 12, "+420 602 222 111")
    add_contact(105, "Tom Totp", "totp@example.test", 2, 13, "+420 603 333 111")
    add_contact(106, "Mia Mail", "mail@example.test", 2, 14)
    add_contact(107, "Gina Green", "gina@example.test", 2, None, "+420 604 444 111")
    add_contact(108, "Uma Umbrella", "uma@example.test", 4)
    add_contact(109, "Hank Hooli", "hank@example.test", 5, None, "+420 605 555 111")
    add_contact(110, "Ivan Initech", "ivan@example.test", 3)
    add_contact(111, "Wendy Wayne", "wendy@example.test", 6, None, "+420 606 666 111")
    add_contact(112, "Tony Stark", "tony@example.test", 7)
    topics = ["Printer offline", "VPN keeps disconnecting", "Cannot log in to the portal", "E-mail quota exceeded",
              "New laptop setup", "Slow network in the office", "Password reset", "Shared drive access",
              "Phone line noise", "Backup failed", "Monitor flickers", "Calendar not syncing"]
    people = [101, 102, 101, 103, 105, 106, 107, 108, 109, 112, 101, 102]
    status_cycle = ["new", "open", "open", "waiting_customer", "open", "resolved", "closed", "new"]
    for i in range(32):
        created = start - timedelta(minutes=25 + (i * 211) % 5000)
        status, priority = status_cycle[i % 8], PRIORITIES[(i * 5 + 2) % 3]
        assignee = None if status == "new" else [1, 2, None][i % 3]
        t = new_ticket(1, contacts[people[i % 12]]["company_id"], people[i % 12], topics[i % 12], priority,
                       created, status=status, assignee=assignee, queue_id=[1, 2, 3][i % 3])
        msg(t, "customer", people[i % 12], f"Hello, {topics[i % 12].lower()} since this morning. Please help.", created)
        if status != "new":
            at = min(created + timedelta(minutes=15 * (1 + i % 6)), start - timedelta(minutes=2))
            msg(t, "agent", assignee or 2, "Thanks, we are looking into it.", at)
            t["first_response_at"] = at
        if status == "waiting_customer":
            msg(t, "agent", assignee or 2, "Could you send us a screenshot of the problem?",
                start - timedelta(minutes=1))
        if status in CLOSED:
            t["resolved_at"] = min(start, created + timedelta(hours=2 + i % 4 * 10))
            msg(t, "agent", assignee or 2, "This should be fixed now.", t["resolved_at"])
        if i % 5 == 1:
            t["due_date"] = (start + timedelta(days=i % 7 - 2)).date().isoformat()
            t["due_time"] = "14:00" if i % 2 else None
    t = tickets[1]  # Anna's showcase ticket
    t.update(status="open", priority="high", assignee_id=1, collaborator_ids=[2],
             subject="Printer offline: error 0x80070005")
    t["messages"][0]["body"] = "The office printer shows error code 0x80070005. Log attached."
    add_attachment(t["messages"][0], "error-log.txt", "text/plain",
                   b"2024-05-02 08:14:03 spooler: job 42 failed: access denied (0x80070005)\n" * 8)
    msg(t, "agent", 1, "Checked the spooler: the service account lost its permissions.", t["updated_at"], internal=True)
    t = new_ticket(1, None, None, "Renew the TLS certificate of the portal", "normal", start - timedelta(hours=3),
                   assignee=2, internal=True)
    msg(t, "agent", 1, "The certificate expires next week, please renew it.", t["created_at"])
    for k, cid in enumerate([104, 110, 111]):
        created = start - timedelta(hours=5 + 9 * k)
        t = new_ticket(2, contacts[cid]["company_id"], cid, ["Invoice PDF missing", "Double charge on card",
                       "Change billing address"][k], PRIORITIES[k], created, status=["new", "open", "resolved"][k],
                       assignee=None if k == 0 else 3, queue_id=4 + k % 2)
        msg(t, "customer", cid, "Hello, please have a look at our billing.", created)
        if k:
            t["first_response_at"] = created + timedelta(minutes=30)
            msg(t, "agent", 3, "We are checking it with accounting.", t["first_response_at"])
        if k == 2:
            t["resolved_at"] = created + timedelta(hours=20)
            msg(t, "agent", 3, "Done, the address is changed.", t["resolved_at"])

def new_ticket(service_id, company_id, contact_id, subject, priority, created, status="new", assignee=None,
               queue_id=None, internal=False):
    tid = next_id("ticket")
    t = {"id": tid, "number": f"T-{1000 + tid}", "subject": subject, "service_id": service_id,
         "company_id": company_id, "contact_id": contact_id, "assignee_id": assignee, "collaborator_ids": [],
         "status": status, "priority": priority, "priority_reason": None, "internal": internal,
         "queue_id": queue_id, "due_date": None, "due_time": None, "created_at": created, "updated_at": created,
         "first_response_at": None, "resolved_at": None, "messages": []}
    tickets[tid] = t
    return t

def msg(t, author_type, author_id, body, at, internal=False):
    name = users[author_id]["name"] if author_type == "agent" else contacts[author_id]["name"]
    m = {"id": next_id("message"), "author": {"type": author_type, "id": author_id, "name": name}, "body": body,
         "internal": internal, "created_at": at, "attachments": []}
    t["messages"].append(m)
    t["updated_at"] = max(t["updated_at"], at)
    return m

def add_attachment(m, name, mime, data):
    a = {"id": next_id("attachment"), "name": name, "mime_type": mime, "data": data, "message_id": m["id"]}
    attachments[a["id"]] = a
    m["attachments"].append(a["id"])

def make_release(args):
    if args.no_release:
        return None
    data = b"".join(hashlib.sha256(b"evdebex-release-%d" % i).digest() for i in range(200 * 1024 // 32))
    digest = hashlib.sha256(data).hexdigest()
    if args.release_damaged:
        digest = hashlib.sha256(data + b"damaged").hexdigest()
    code = args.release_version_code
    return {"version_code": code, "version_name": f"0.{code}", "size": len(data), "sha256": digest,
            "download_url": BASE + "app/android/file", "min_version_code": args.release_min_version_code,
            "data": data}


# ── Views ──────────────────────────────────────────────────────────────────────────────────────────

def ref(obj):
    return {"id": obj["id"], "name": obj["name"]} if obj else None

def account(user, contact=None):
    if user["kind"] == "agent":
        svc = [services[s] for s in user["service_ids"]]
        return {"id": user["id"], "type": "agent", "name": user["name"], "email": user["email"],
                "locale": user["locale"], "role": "agent",
                "services": [{"id": s["id"], "name": s["name"], "role": "agent"} for s in svc],
                "service": {**svc[0], "logo_url": None} if svc else None, "company": None,
                "can_view_company_tickets": False, "deletion_requested_at": iso(user["deletion_requested_at"])}
    company = companies[contact["company_id"]]
    return {"id": contact["id"], "type": "customer", "name": contact["name"], "email": user["email"],
            "locale": user["locale"], "role": None, "services": [],
            "service": {**services[company["service_id"]], "logo_url": None}, "company": ref(company),
            "can_view_company_tickets": contact["can_view_company_tickets"],
            "deletion_requested_at": iso(user["deletion_requested_at"])}

def context(contact):
    company = companies[contact["company_id"]]
    return {"contact_id": contact["id"], "company": ref(company), "service": ref(services[company["service_id"]])}

def span(seconds):
    minutes = max(1, round(abs(seconds) / 60))
    if minutes < 60:
        return f"{minutes} min"
    hours = round(minutes / 60)
    return f"{hours} h" if hours < 48 else f"{round(hours / 24)} d"

def sla(t):
    if t["internal"]:
        return {"kind": "resolution", "tone": "none", "label": "No SLA", "percent": None, "due_at": None}
    done = t["status"] in CLOSED
    first = t["first_response_at"] is None and not done
    kind, hours = ("first_response", FIRST_RESPONSE_H) if first else ("resolution", RESOLUTION_H)
    target = hours[t["priority"]] * 3600
    due = t["created_at"] + timedelta(seconds=target)
    end = (t["resolved_at"] or now()) if done else now()
    used = (end - t["created_at"]).total_seconds()
    percent = int(used * 100 / target)
    if done:
        tone = "met" if end <= due else "breached"
        label = "Met" if end <= due else f"Missed by {span((end - due).total_seconds())}"
    else:
        tone = "ok" if percent < 75 else "warning" if end <= due else "breached"
        left = (due - end).total_seconds()
        what = "First response" if first else "Resolution"
        label = f"{what} in {span(left)}" if left > 0 else f"Overdue by {span(left)}"
    return {"kind": kind, "tone": tone, "label": label, "percent": percent, "due_at": iso(due)}

def ticket_item(t):
    return {"id": t["id"], "number": t["number"], "subject": t["subject"], "status": t["status"],
            "priority": t["priority"], "company": ref(companies.get(t["company_id"])),
            "assignee": ref(users.get(t["assignee_id"])), "sla": {"current": sla(t)}, "due_date": t["due_date"],
            "due_time": t["due_time"], "created_at": iso(t["created_at"]), "updated_at": iso(t["updated_at"])}

def attachment_view(a):
    return {"id": a["id"], "name": a["name"], "mime_type": a["mime_type"], "size": len(a["data"]),
            "download_url": f"{BASE}attachments/{a['id']}"}

def message_view(m):
    return {**m, "created_at": iso(m["created_at"]),
            "attachments": [attachment_view(attachments[a]) for a in m["attachments"]]}

def ticket_detail(t, s):
    agent = is_agent(s)
    contact, assignee = contacts.get(t["contact_id"]), users.get(t["assignee_id"])
    return {**ticket_item(t), "contact": ref(contact),
            "collaborators": [ref(users[u]) for u in t["collaborator_ids"]],
            "permissions": {"reply": True, "add_internal_note": agent, "change_priority": agent,
                            "close": agent or t["status"] != "closed", "manage": agent},
            "messages": [message_view(m) for m in t["messages"] if agent or not m["internal"]],
            "phones": {"contact": contact and contact["phone"], "assignee": assignee and assignee["phone"],
                       "support": SUPPORT_PHONE}}


# ── Rules ──────────────────────────────────────────────────────────────────────────────────────────

def is_agent(s):
    return users[s["user_id"]]["kind"] == "agent"

def require_agent(s):
    if not is_agent(s):
        raise ApiErr(403, "This action is unauthorized.")
    return users[s["user_id"]]

def visible(t, s, company_scope=True):
    if is_agent(s):
        return t["service_id"] in users[s["user_id"]]["service_ids"]
    c = contacts[s["contact_id"]]
    if t["internal"]:
        return False
    return t["contact_id"] == c["id"] or (company_scope and c["can_view_company_tickets"]
                                         and t["company_id"] == c["company_id"])

def find_ticket(number, s):
    t = next((t for t in tickets.values() if t["number"] == number.upper()), None)
    if t is None or not visible(t, s):
        raise ApiErr(404, "Ticket not found.")
    return t

def service_agents(service_id):
    return [u for u in users.values() if u["kind"] == "agent" and service_id in u["service_ids"]]

def as_int(v):
    """An id from JSON or a form field: an int or a string of digits; anything else is None."""
    return int(v) if isinstance(v, str) and v.strip().isdigit() else v if type(v) is int else None

def check_due(fields, errors):
    date, tm = fields.get("due_date") or None, fields.get("due_time") or None
    if date is not None and not (isinstance(date, str) and re.fullmatch(r"\d{4}-\d\d-\d\d", date) and parses(date)):
        errors["due_date"] = "The due date must be a date in the form yyyy-MM-dd."
    if tm is not None and not (isinstance(tm, str) and re.fullmatch(r"([01]\d|2[0-3]):[0-5]\d", tm)):
        errors["due_time"] = "The due time must be a time in the form HH:mm."
    return date, tm if date else None

def parses(date):
    try:
        return bool(datetime.strptime(date, "%Y-%m-%d"))
    except ValueError:
        return False

def check_files(files, errors):
    for n, f in enumerate(files):
        if not f["data"]:
            errors[f"files.{n}"] = "The file must not be empty."
        elif len(f["data"]) > MAX_FILE:
            errors[f"files.{n}"] = "The file may not be greater than 10 MB."

def set_status(t, status, at):
    t["resolved_at"] = (t["resolved_at"] if t["status"] in CLOSED else at) if status in CLOSED else None
    t["status"] = status

def totp_ok(secret, code):
    key = base64.b32decode(secret + "=" * (-len(secret) % 8), casefold=True)
    for step in (-1, 0, 1):
        h = hmac.new(key, struct.pack(">Q", int(time.time()) // 30 + step), hashlib.sha1).digest()
        o = h[-1] & 15
        if hmac.compare_digest("%06d" % ((struct.unpack(">I", h[o:o + 4])[0] & 0x7FFFFFFF) % 1000000), code):
            return True
    return False

def new_session(user, contact, device_name, devices=None):
    token = secrets.token_hex(24)
    sessions[token] = {"user_id": user["id"], "contact_id": contact and contact["id"],
                       "device_name": device_name, "devices": devices or []}
    return {"token": token, "account": account(user, contact)}


# ── Calls ──────────────────────────────────────────────────────────────────────────────────────────

def login(req):
    b = req.json()
    errors = {k: f"The {k} field is required." for k in ("email", "password") if not str(b.get(k) or "").strip()}
    if errors:
        raise invalid(errors)
    user = next((u for u in users.values() if u["email"] == str(b["email"]).strip().lower()), None)
    kind = {"portal": "customer", "agent": "agent"}.get(b.get("area"))
    if user is None or not hmac.compare_digest(str(b["password"]), PASSWORD) or user["kind"] != kind:
        raise invalid({"email": "These credentials do not match our records."})
    contact = None
    if kind == "agent" and not user["service_ids"]:
        raise ApiErr(403, "Your account is not set up yet: ask an administrator to add you to a service.",
                     code="account_setup_required")
    if kind == "customer":
        mine = [c for c in contacts.values() if c["login_id"] == user["id"]]
        wanted = as_int(b.get("contact_id"))
        if wanted is None and len(mine) > 1:
            raise ApiErr(409, "Choose the company you want to sign in for.", code="context_required",
                         contexts=[context(c) for c in mine])
        contact = next((c for c in mine if wanted in (None, c["id"])), None)
        if contact is None:
            raise invalid({"contact_id": "The selected contact is invalid."})
    code, recovery = str(b.get("code") or "").strip(), str(b.get("recovery_code") or "").strip()
    if user["two_factor"]:
        if not code and not recovery:
            if user["two_factor"] == "email":
                user["email_code"] = "%06d" % secrets.randbelow(1000000)
                outbox.append({"to": user["email"], "code": user["email_code"]})
            raise ApiErr(409, "Enter your two-factor authentication code.", code="two_factor_required",
                         two_factor_method=user["two_factor"])
        if recovery:
            ok = recovery in user["recovery"]
            user["recovery"].discard(recovery)
        elif user["two_factor"] == "app":
            ok = totp_ok(user["totp_secret"], code)
        else:
            ok = user["email_code"] is not None and hmac.compare_digest(user["email_code"], code)
            user["email_code"] = None if ok else user["email_code"]
        if not ok:
            raise ApiErr(422, "The two-factor code is invalid.", code="invalid_two_factor_code")
    return 200, new_session(user, contact, b.get("device_name"))

def logout(req):
    sessions.pop(req.token, None)
    return 204, None

def me(req):
    return 200, {"data": account(req.user, contacts.get(req.s["contact_id"]))}

def get_contexts(req):
    return 200, {"data": [context(c) for c in contacts.values() if c["login_id"] == req.user["id"]]}

def switch(req):
    wanted = as_int(req.json().get("contact_id"))
    contact = contacts.get(wanted)
    if req.user["kind"] != "customer" or contact is None or contact["login_id"] != req.user["id"]:
        raise ApiErr(403, "This contact does not belong to your account.")
    old = sessions.pop(req.token)
    return 200, new_session(req.user, contact, old["device_name"], old["devices"])

def deletion_request(req):
    req.user["deletion_requested_at"] = now()
    req.user["deletion_note"] = req.json().get("note")
    return 200, {"data": account(req.user, contacts.get(req.s["contact_id"]))}

def matches(search, *texts):
    return not search or any(search.lower() in (x or "").lower() for x in texts)

def list_agents(req):
    me_ = require_agent(req.s)
    found = [u for u in users.values() if u["kind"] == "agent" and set(u["service_ids"]) & set(me_["service_ids"])]
    return 200, {"data": [{"id": u["id"], "name": u["name"], "email": u["email"]}
                          for u in found if matches(req.q.get("search"), u["name"], u["email"])]}

def list_contacts(req):
    me_ = require_agent(req.s)
    out = []
    for c in contacts.values():
        company = companies[c["company_id"]]
        if company["service_id"] in me_["service_ids"] and matches(req.q.get("search"), c["name"], c["email"],
                                                                   company["name"]):
            out.append({"id": c["id"], "name": c["name"], "email": c["email"] or "", "company": ref(company),
                        "service": ref(services[company["service_id"]])})
    return 200, {"data": out}

def list_companies(req):
    me_ = require_agent(req.s)
    return 200, {"data": [{"id": c["id"], "name": c["name"], "service": ref(services[c["service_id"]])}
                          for c in companies.values()
                          if c["service_id"] in me_["service_ids"] and matches(req.q.get("search"), c["name"])]}

def list_queues(req):
    if is_agent(req.s):
        wanted = req.q.get("company_id")
        if wanted:
            company = companies.get(as_int(wanted))
            if company is None or company["service_id"] not in req.user["service_ids"]:
                raise invalid({"company_id": "The selected company is invalid."})
            service_ids = [company["service_id"]]
        else:
            service_ids = req.user["service_ids"]
    else:
        service_ids = [companies[contacts[req.s["contact_id"]]["company_id"]]["service_id"]]
    return 200, {"data": [{"id": q["id"], "name": q["name"], "is_default": q["is_default"]}
                          for q in queues.values() if q["service_id"] in service_ids]}

def list_tickets(req):
    q, s = req.q, req.s
    agent = is_agent(s)
    status, search = q.get("status", "all"), (q.get("search") or "").strip()
    scope = q.get("scope") == "company"
    found = []
    for t in tickets.values():
        if not visible(t, s, company_scope=scope):
            continue
        if status == "active" and t["status"] in CLOSED or status == "closed" and t["status"] not in CLOSED:
            continue
        if agent and q.get("assignee") == "me" and t["assignee_id"] != s["user_id"]:
            continue
        if agent and q.get("assignee") == "unassigned" and t["assignee_id"] is not None:
            continue
        bodies = [m["body"] for m in t["messages"] if agent or not m["internal"]]
        if matches(search, t["number"], t["subject"], *bodies):
            found.append(t)
    sort = q.get("sort") or ("sla" if agent else "number")
    desc = q.get("dir", "asc" if agent and sort == "sla" else "desc") == "desc"
    if sort == "sla":
        current = {t["id"]: sla(t) for t in found}
        running = [t for t in found if current[t["id"]]["tone"] in ("ok", "warning", "breached")]
        rest = [t for t in found if t not in running]
        found = sorted(running, key=lambda t: (current[t["id"]]["due_at"], t["id"]), reverse=desc) + \
            sorted(rest, key=lambda t: t["id"], reverse=desc)
    else:
        found.sort(key=lambda t: (t["updated_at"], t["id"]) if sort == "updated" else t["id"], reverse=desc)
    per_page = min(100, max(1, as_int(q.get("per_page")) or 25))
    page = max(1, as_int(q.get("page")) or 1)
    last = max(1, math.ceil(len(found) / per_page))
    return 200, {"data": [ticket_item(t) for t in found[(page - 1) * per_page:page * per_page]],
                 "meta": {"current_page": page, "last_page": last, "total": len(found), "per_page": per_page}}

def get_ticket(req, number):
    return 200, {"data": ticket_detail(find_ticket(number, req.s), req.s)}

def ticket_assignees(req, number):
    require_agent(req.s)
    t = find_ticket(number, req.s)
    return 200, {"data": [ref(u) for u in service_agents(t["service_id"])]}

def store_files(m, files):
    for f in files:
        add_attachment(m, f["filename"] or "file", f["content_type"] or "application/octet-stream", f["data"])

def reply(req, number):
    t = find_ticket(number, req.s)
    fields, files = req.form()
    agent = is_agent(req.s)
    internal = fields.get("internal") == "1"
    status = fields.get("status") or None
    if internal and not agent:
        raise ApiErr(403, "Customers cannot add internal notes.")
    errors = {}
    if not fields.get("body", "").strip():
        errors["body"] = "The body field is required."
    if agent and status is not None and status not in STATUSES:
        errors["status"] = "The selected status is invalid."
    check_files(files, errors)
    if errors:
        raise invalid(errors)
    at = now()
    if agent:
        m = msg(t, "agent", req.user["id"], fields["body"].strip(), at, internal=internal)
        if not internal and t["first_response_at"] is None:
            t["first_response_at"] = at
        if not internal and t["status"] == "new":
            t["status"] = "open"
    else:
        m = msg(t, "customer", req.s["contact_id"], fields["body"].strip(), at)
        if t["status"] == "waiting_customer":
            t["status"] = "open"
        status = status if status == "closed" else None
    store_files(m, files)
    if status:
        set_status(t, status, at)
    return 201, {"data": message_view(m)}

def create_ticket(req):
    fields, files = req.form()
    agent = is_agent(req.s)
    errors = {}
    subject, body = fields.get("subject", "").strip(), fields.get("body", "").strip()
    priority = fields.get("priority") or "normal"
    if not subject:
        errors["subject"] = "The subject field is required."
    if not body:
        errors["body"] = "The body field is required."
    if priority not in PRIORITIES:
        errors["priority"] = "The selected priority is invalid."
    due_date, due_time = check_due(fields, errors)
    check_files(files, errors)
    internal = agent and fields.get("internal") == "1"
    contact = company = assignee = new_contact = None
    if not agent:
        contact = contacts[req.s["contact_id"]]
        company = companies[contact["company_id"]]
        service_id = company["service_id"]
    elif internal:
        service_id = req.user["service_ids"][0]
        assignee = users.get(as_int(fields.get("assignee_id")))
        if assignee is None or assignee not in service_agents(service_id):
            errors["assignee_id"] = "Choose the agent for the internal ticket."
    elif any(k.startswith("new_contact[") for k in fields):
        get = lambda k: fields.get(f"new_contact[{k}]", "").strip()
        company = companies.get(as_int(get("company_id")))
        if company is None or company["service_id"] not in req.user["service_ids"]:
            errors["new_contact.company_id"] = "Choose the company of the new contact."
        if not get("name"):
            errors["new_contact.name"] = "The name of the new contact is required."
        if get("email") and not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", get("email")):
            errors["new_contact.email"] = "The e-mail of the new contact is not valid."
        elif get("invite") == "1" and not get("email"):
            errors["new_contact.email"] = "An invitation needs the e-mail of the new contact."
        new_contact = {k: get(k) for k in ("name", "email", "phone", "invite")}
        service_id = company["service_id"] if company else None
    else:
        contact = contacts.get(as_int(fields.get("contact_id")))
        if contact is None or companies[contact["company_id"]]["service_id"] not in req.user["service_ids"]:
            errors["contact_id"] = "Choose the contact the ticket is for."
            service_id = None
        else:
            company = companies[contact["company_id"]]
            service_id = company["service_id"]
    queue_id = None
    if service_id and not internal:
        wanted = fields.get("queue_id")
        queue = queues.get(as_int(wanted)) if wanted else next(
            q for q in queues.values() if q["service_id"] == service_id and q["is_default"])
        if queue is None or queue["service_id"] != service_id:
            errors["queue_id"] = "The selected queue is invalid."
        else:
            queue_id = queue["id"]
        if agent and fields.get("assignee_id"):
            assignee = users.get(as_int(fields["assignee_id"]))
            if assignee is None or assignee not in service_agents(service_id):
                errors["assignee_id"] = "The selected agent is invalid."
    if errors:
        raise invalid(errors)
    at = now()
    if new_contact:
        cid = next_id("contact")
        add_contact(cid, new_contact["name"], new_contact["email"] or None, company["id"], None,
                    new_contact["phone"] or None)
        contact = contacts[cid]
        if new_contact["invite"] == "1":
            outbox.append({"to": contact["email"], "kind": "invitation", "contact_id": cid, "company": company["name"]})
    t = new_ticket(service_id, company and company["id"], contact and contact["id"], subject, priority, at,
                   assignee=assignee and assignee["id"], queue_id=queue_id, internal=internal)
    t["due_date"], t["due_time"] = due_date, due_time
    m = msg(t, "agent", req.user["id"], body, at) if agent else msg(t, "customer", contact["id"], body, at)
    store_files(m, files)
    return 201, {"data": ticket_detail(t, req.s)}

def patch_ticket(req, number):
    t = find_ticket(number, req.s)
    b = req.json()
    errors = {}
    if not is_agent(req.s):
        if set(b) - {"status", "due_date", "due_time"} or b.get("status", "closed") != "closed":
            raise ApiErr(403, "This action is unauthorized.")
    if "status" in b and b["status"] not in STATUSES:
        errors["status"] = "The selected status is invalid."
    if "priority" in b:
        if b["priority"] not in PRIORITIES:
            errors["priority"] = "The selected priority is invalid."
        elif b["priority"] == "high" and t["priority"] != "high" and not str(b.get("priority_reason") or "").strip():
            errors["priority_reason"] = "Give a reason for raising the priority to high."
    agents = service_agents(t["service_id"])
    if "assigned_user_id" in b and b["assigned_user_id"] is not None:
        if users.get(as_int(b["assigned_user_id"])) not in agents:
            errors["assigned_user_id"] = "The selected agent does not work in this ticket's service."
    if "collaborator_ids" in b:
        ids = b["collaborator_ids"] if isinstance(b["collaborator_ids"], list) else [None]
        if any(users.get(as_int(i)) not in agents for i in ids):
            errors["collaborator_ids"] = "Every collaborator must be an agent of this ticket's service."
    if "due_date" in b or "due_time" in b:
        due = check_due({k: b.get(k, t[k]) for k in ("due_date", "due_time")}, errors)
    if errors:
        raise invalid(errors)
    at = now()
    if "status" in b:
        set_status(t, b["status"], at)
    if "priority" in b:
        t["priority"], t["priority_reason"] = b["priority"], b.get("priority_reason")
    if "assigned_user_id" in b:
        t["assignee_id"] = as_int(b["assigned_user_id"])
    if "collaborator_ids" in b:
        t["collaborator_ids"] = list(dict.fromkeys(as_int(i) for i in b["collaborator_ids"]))
    if "due_date" in b or "due_time" in b:
        t["due_date"], t["due_time"] = due
    t["updated_at"] = at
    return 200, {"data": ticket_detail(t, req.s)}

def add_device(req):
    b = req.json()
    errors = {k: f"The {k} field is required." for k in ("platform", "token") if not str(b.get(k) or "").strip()}
    if errors:
        raise invalid(errors)
    devices = [d for d in req.s["devices"] if d["token"] != b["token"]]
    req.s["devices"] = devices + [{"platform": b["platform"], "token": b["token"], "device_name": b.get("device_name")}]
    return 204, None

def remove_device(req):
    token = req.json().get("token")
    req.s["devices"] = [d for d in req.s["devices"] if d["token"] != token]
    return 204, None

def app_release(req):
    return 200, {"data": {k: v for k, v in release.items() if k != "data"} if release else None}

def app_release_file(req):
    if not release:
        raise ApiErr(404, "No release is published.")
    return 200, (release["data"], "application/vnd.android.package-archive", "evdebex.apk")

def get_attachment(req, aid):
    a = attachments.get(int(aid))
    m = a and next((m for t in tickets.values() for m in t["messages"] if m["id"] == a["message_id"]), None)
    t = m and next(t for t in tickets.values() if m in t["messages"])
    if not a or not visible(t, req.s) or (m["internal"] and not is_agent(req.s)):
        raise ApiErr(404, "Attachment not found.")
    return 200, (a["data"], a["mime_type"], a["name"])

def stub_outbox(req):
    return 200, {"mails": outbox}

def stub_devices(req):
    return 200, {"devices": [{**d, "email": users[s["user_id"]]["email"]}
                             for s in sessions.values() for d in s["devices"]]}

ROUTES = [  # method, path under /api/v1/ (regex), handler, needs a bearer
    ("POST", r"auth/login", login, False), ("POST", r"auth/logout", logout, True), ("GET", r"auth/me", me, True),
    ("GET", r"auth/contexts", get_contexts, True), ("POST", r"auth/switch", switch, True),
    ("POST", r"account/deletion-request", deletion_request, True), ("GET", r"agents", list_agents, True),
    ("GET", r"contacts", list_contacts, True), ("GET", r"companies", list_companies, True),
    ("GET", r"queues", list_queues, True), ("GET", r"tickets", list_tickets, True),
    ("POST", r"tickets", create_ticket, True), ("GET", r"tickets/([^/]+)", get_ticket, True),
    ("PATCH", r"tickets/([^/]+)", patch_ticket, True), ("GET", r"tickets/([^/]+)/assignees", ticket_assignees, True),
    ("POST", r"tickets/([^/]+)/messages", reply, True), ("POST", r"devices", add_device, True),
    ("DELETE", r"devices", remove_device, True), ("GET", r"app/android", app_release, False),
    ("GET", r"app/android/file", app_release_file, False), ("GET", r"attachments/(\d+)", get_attachment, True),
]
STUB_ROUTES = {"/_stub/outbox": stub_outbox, "/_stub/devices": stub_devices}


# ── HTTP ───────────────────────────────────────────────────────────────────────────────────────────

def unescape(value):
    """Undo the %22, %0A and %0D escapes that OkHttp writes into quoted part names and file names."""
    return re.sub(r"%(22|0[AaDd])", lambda m: chr(int(m[1], 16)), value)


def parse_multipart(content_type, body):
    """Fields (name -> text) and files ([{name, filename, content_type, data}]) of a multipart/form-data body."""
    m = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not m:
        raise ApiErr(400, "Expected a multipart/form-data body.")
    fields, files = {}, []
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part[2:].partition(b"\r\n\r\n")
        data = data[:-2] if data.endswith(b"\r\n") else data
        headers = dict((k.strip().lower(), v.strip()) for k, _, v in
                       (line.partition(":") for line in head.decode("utf-8", "replace").split("\r\n")))
        disposition = headers.get("content-disposition", "")
        name = re.search(r'(?:^|;)\s*name="([^"]*)"', disposition)
        filename = re.search(r'filename="([^"]*)"', disposition)
        name = unescape(name.group(1)) if name else ""
        if filename:
            files.append({"name": name, "filename": unescape(filename.group(1)), "data": data,
                          "content_type": headers.get("content-type", "application/octet-stream")})
        else:
            fields[name] = data.decode("utf-8", "replace")
    return fields, files

class Request:
    def __init__(self, handler, query, body):
        self.handler, self.q, self.body = handler, query, body
        self.token = self.s = self.user = None

    def json(self):
        try:
            data = json.loads(self.body or b"{}")
        except ValueError:
            raise ApiErr(400, "The body is not valid JSON.")
        if not isinstance(data, dict):
            raise ApiErr(400, "The body must be a JSON object.")
        return data

    def form(self):
        return parse_multipart(self.handler.headers.get("Content-Type"), self.body)

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            chunks = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return b"".join(chunks)
                chunks.append(self.rfile.read(size))
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def dispatch(self, method):
        body = self.read_body()
        url = urlsplit(self.path)
        req = Request(self, dict(parse_qsl(url.query)), body)
        try:
            with LOCK:
                status, payload = self.route(method, url.path, req)
        except ApiErr as e:
            status, payload = e.status, e.body
        except Exception as e:  # a bug in the stub: answer 500 and tell stderr
            print(f"ticket_server: {method} {self.path}: {e!r}", file=sys.stderr)
            status, payload = 500, {"message": "Server error."}
        if isinstance(payload, tuple):
            data, mime, name = payload
            plain = name.encode("ascii", "replace").decode().replace('"', "")
            headers = {"Content-Type": mime,
                       "Content-Disposition": f"attachment; filename=\"{plain}\"; filename*=UTF-8''{quote(name)}"}
        else:
            data = b"" if payload is None else json.dumps(payload).encode()
            headers = {"Content-Type": "application/json"} if payload is not None else {}
        self.send_response(status)
        for k, v in {**headers, "Content-Length": str(len(data))}.items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def route(self, method, path, req):
        if path in STUB_ROUTES and method == "GET":
            return STUB_ROUTES[path](req)
        if not path.startswith("/api/v1/"):
            raise ApiErr(404, "Not found.")
        path = unquote(path[len("/api/v1/"):]).rstrip("/")
        known = False
        for m, pattern, func, auth in ROUTES:
            hit = re.fullmatch(pattern, path)
            known = known or bool(hit)
            if not hit or m != method:
                continue
            if auth:
                token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
                if token not in sessions:
                    raise ApiErr(401, "Unauthenticated.")
                req.token, req.s = token, sessions[token]
                req.user = users[req.s["user_id"]]
            return func(req, *hit.groups())
        raise ApiErr(405, "Method not allowed.") if known else ApiErr(404, "Not found.")

    def do_GET(self):  # and POST, PATCH, DELETE (below)
        self.dispatch(self.command)

    do_POST = do_PATCH = do_DELETE = do_GET

def main():
    global BASE, release
    p = argparse.ArgumentParser(description="EvdeBex stub ticket server (loopback only).")
    p.add_argument("--port", type=int, default=0)
    p.add_argument("--release-version-code", type=int, default=16)
    p.add_argument("--release-min-version-code", type=int, default=0)
    p.add_argument("--release-damaged", action="store_true")
    p.add_argument("--no-release", action="store_true")
    args = p.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    BASE = f"http://127.0.0.1:{server.server_address[1]}/api/v1/"
    release = make_release(args)
    seed(now())
    print(f"EVDEBEX_STUB {BASE}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
