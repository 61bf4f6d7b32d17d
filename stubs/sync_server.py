#!/usr/bin/env python3
"""Stand-in for the app's sync server, NOT the real one.

Serves, on 127.0.0.1 only, what HttpCloudSync and PolicyRepository call: agents, policies,
reminder logs, deletions, reset requests, trial status and document downloads. It issues no
licences. State is one JSON file, re-read before every request (so a tester can set an agent's
"enabled" to false while it runs) and rewritten after every change.

    python3 stubs/sync_server.py --port 8765 --data sync-data.json --files ./files
"""
import argparse
import hashlib
import hmac
import json
import math
import os
import re
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

LOCK = threading.Lock()
DATA_FILE = "sync-data.json"
FILES_DIR = "files"
EMPTY = {"agents": {}, "policies": {}, "reminderLogs": {}, "deletedPolicyIds": [], "resetRequests": []}


class ApiError(Exception):
    """Answered as {"error": ...} (plus any extra fields) with the given status."""


def fail(status, message, **extra):
    raise ApiError(status, dict(extra, error=message))


def now_ms():
    return int(time.time() * 1000)


def load_state():
    """Reads the data file, or starts empty when it does not exist yet."""
    state = json.loads(json.dumps(EMPTY))
    if os.path.exists(DATA_FILE):
        try:
            with open(DATA_FILE, encoding="utf-8") as f:
                state.update(json.load(f))
        except (OSError, ValueError) as e:
            fail(500, "Data file unreadable: %s" % e)
    # Deletions are kept as {"id", "agentId"}; a bare id typed in by hand belongs to no agent.
    state["deletedPolicyIds"] = [d if isinstance(d, dict) else {"id": d, "agentId": None}
                                 for d in state["deletedPolicyIds"]]
    return state


def save_state(state):
    tmp = DATA_FILE + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(state, f, indent=2, sort_keys=True)
        f.write("\n")
    os.replace(tmp, DATA_FILE)


def normalize_mobile(raw):
    """Same rules as the app's Validators.normalizeMobile (Sri Lankan numbers to +94...)."""
    digits = "".join(c for c in raw if c.isdigit() or c == "+")
    if not digits.startswith("+"):
        if len(digits) == 10 and digits.startswith("0"):
            digits = "+94" + digits[1:]
        elif len(digits) == 9:
            digits = "+94" + digits
        elif len(digits) == 11 and digits.startswith("94"):
            digits = "+" + digits
        elif len(digits) == 12 and digits.startswith("940"):
            digits = "+94" + digits[3:]
    return digits


def password_matches(password, stored):
    """stored is "<saltHex>:<sha256(saltHex + password) hex>", as the app's PasswordHasher writes."""
    salt, sep, digest = (stored or "").partition(":")
    if not sep:
        return False
    actual = hashlib.sha256((salt + password).encode("utf-8")).hexdigest()
    return hmac.compare_digest(actual, digest.lower())


def find_agent(state, identifier):
    ident = (identifier or "").strip()
    if not ident:
        return None
    mobile = normalize_mobile(ident)
    for agent in state["agents"].values():
        email = agent.get("email") or ""
        stored_mobile = agent.get("mobile") or ""
        if "@" in ident and email.lower() == ident.lower():
            return agent
        if stored_mobile and (stored_mobile == ident or mobile in (stored_mobile, normalize_mobile(stored_mobile))):
            return agent
    return None


def access_fields(agent):
    """Licence and trial fields of the sync and licence answers; this stand-in never licenses."""
    expires = agent.get("trialExpiresAt")
    now = now_ms()
    on_trial = isinstance(expires, (int, float)) and expires > now
    return {
        "licensed": False,
        "license": None,
        "accessGranted": on_trial,
        "onTrial": on_trial,
        "trialStartedAt": agent.get("trialStartedAt"),
        "trialExpiresAt": expires,
        "trialDaysLeft": max(1, math.ceil((expires - now) / 86400000)) if on_trial else None,
    }


def deleted_ids(state):
    return {d["id"] for d in state["deletedPolicyIds"]}


def delete_policy(state, policy_id, agent_id):
    state["policies"].pop(policy_id, None)
    for log_id in [k for k, v in state["reminderLogs"].items() if v.get("policyId") == policy_id]:
        del state["reminderLogs"][log_id]
    if policy_id not in deleted_ids(state):
        state["deletedPolicyIds"].append({"id": policy_id, "agentId": agent_id})


def check_owner(item, stored, agent_id):
    """A policy or log may only be written by its own agent, and not over another agent's one."""
    if item.get("agentId") != agent_id or (stored is not None and stored.get("agentId") != agent_id):
        fail(403, "Agent mismatch")


def store_log(state, log):
    if log.get("policyId") not in deleted_ids(state):
        state["reminderLogs"][log["id"]] = log


class Handler(BaseHTTPRequestHandler):
    server_version = "SyncStandIn/1.0"

    def __getattr__(self, name):
        # Every method (do_GET, do_PUT, ..., even unknown ones) goes to dispatch, which answers 404
        # for anything this stand-in does not serve.
        if name.startswith("do_"):
            return lambda: self.dispatch(name[3:])
        raise AttributeError(name)

    def dispatch(self, method):
        # The app may join a base URL ending in "/" with "/api/...", so repeated slashes are merged.
        path = re.sub(r"/{2,}", "/", urlsplit(self.path).path)
        try:
            if method == "GET" and path.startswith("/api/app/files/"):
                return self.send_file(unquote(path[len("/api/app/files/"):]))
            with LOCK:
                state = load_state()
                status, body, changed = self.route(method, path, state)
                if changed:
                    save_state(state)
            self.send_json(status, body)
        except ApiError as e:
            self.send_json(*e.args)
        except Exception as e:  # keep serving; the tester sees the cause in the answer and the log
            self.log_message("error: %r", e)
            self.send_json(500, {"error": "Server error: %s" % e})

    def read_json(self, need_id=False):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length).decode("utf-8") or "{}")
        except ValueError:
            body = None
        if not isinstance(body, dict) or (need_id and not isinstance(body.get("id"), str)):
            fail(400, "Expected a JSON object" + (" with an id" if need_id else ""))
        return body

    def route(self, method, path, state):
        """Returns (status, body, state changed)."""
        header_agent = self.headers.get("X-Agent-Id")
        parts = [unquote(p) for p in path.strip("/").split("/")]
        if method == "POST" and path == "/api/agents/upsert":
            agent = self.read_json(need_id=True)
            stored = state["agents"].get(agent["id"])
            if stored is not None:
                agent["enabled"] = stored.get("enabled", True)  # the admin's flag wins
            state["agents"][agent["id"]] = agent
            return 200, {"ok": True}, True
        if method == "POST" and path == "/api/agents/authenticate":
            body = self.read_json()
            agent = find_agent(state, body.get("identifier"))
            if agent is None:
                fail(404, "Account not found")
            if not password_matches(body.get("password") or "", agent.get("passwordHash")):
                fail(401, "Incorrect password")
            if agent.get("enabled") is False:
                fail(403, "Account disabled by admin")
            return 200, agent, False
        if method == "POST" and path == "/api/password-reset-requests":
            identifier = (self.read_json().get("identifier") or "").strip()
            agent = find_agent(state, identifier)
            if agent is None:
                fail(404, "No agent is registered with that email or mobile")
            state["resetRequests"].append(
                {"agentId": agent["id"], "identifier": identifier, "requestedAt": now_ms()})
            return 200, {"message": "Reset request sent. Your admin will contact you."}, True
        if method == "PUT" and path == "/api/policies":
            policy = self.read_json(need_id=True)
            check_owner(policy, state["policies"].get(policy["id"]), header_agent)
            if policy["id"] not in deleted_ids(state):  # deletions are final
                state["policies"][policy["id"]] = policy
            return 200, {"ok": True}, True
        if method == "DELETE" and len(parts) == 3 and parts[:2] == ["api", "policies"]:
            policy_id = parts[2]
            stored = state["policies"].get(policy_id)
            if stored is not None and stored.get("agentId") != header_agent:
                fail(403, "Agent mismatch")
            delete_policy(state, policy_id, header_agent)
            return 200, {"ok": True}, True
        if method == "POST" and path == "/api/reminder-logs":
            log = self.read_json(need_id=True)
            check_owner(log, state["reminderLogs"].get(log["id"]), header_agent)
            store_log(state, log)
            return 200, {"ok": True}, True
        if method == "POST" and len(parts) == 4 and parts[:2] == ["api", "agents"] and parts[3] == "sync":
            return self.sync(state, parts[2])
        if method == "POST" and path == "/api/licenses/activate":
            self.read_json()
            fail(400, "License key not recognised", licensed=False)
        if method == "GET" and len(parts) == 4 and parts[:2] == ["api", "agents"] and parts[3] == "license":
            agent = state["agents"].get(parts[2])
            if agent is None:
                fail(404, "Agent not found")
            return 200, dict(access_fields(agent), message="No active license"), False
        fail(404, "Not found")

    def sync(self, state, agent_id):
        body = self.read_json()
        stored = state["agents"].get(agent_id)
        if stored is not None and stored.get("enabled") is False:
            fail(403, "Account disabled by admin")
        # The sent agent updates the stored one, but the admin's flag and the trial dates stay.
        sent = body.get("agent") if isinstance(body.get("agent"), dict) else {}
        agent = dict(stored or {}, **sent)
        agent["id"] = agent_id
        for key in ("enabled", "trialStartedAt", "trialExpiresAt"):
            if stored is not None and key in stored:
                agent[key] = stored[key]
        state["agents"][agent_id] = agent
        for policy_id in body.get("deletedPolicyIds") or []:
            owner = (state["policies"].get(policy_id) or {}).get("agentId", agent_id)
            if owner == agent_id:
                delete_policy(state, policy_id, agent_id)
        gone = deleted_ids(state)
        for policy in body.get("policies") or []:
            if not isinstance(policy, dict) or policy.get("agentId") != agent_id or policy.get("id") in gone:
                continue
            current = state["policies"].get(policy["id"])
            if current is None:
                state["policies"][policy["id"]] = policy
            elif current.get("agentId") == agent_id and \
                    (policy.get("updatedAt") or 0) >= (current.get("updatedAt") or 0):
                state["policies"][policy["id"]] = policy  # the newer copy wins
        for log in body.get("reminderLogs") or []:
            if isinstance(log, dict) and log.get("id") and log.get("agentId") == agent_id:
                store_log(state, log)
        answer = {
            "agent": agent,
            "policies": [p for p in state["policies"].values() if p.get("agentId") == agent_id],
            "reminderLogs": [l for l in state["reminderLogs"].values() if l.get("agentId") == agent_id],
            "deletedPolicyIds": [d["id"] for d in state["deletedPolicyIds"] if d.get("agentId") == agent_id],
        }
        answer.update(access_fields(agent))
        return 200, answer, True

    def send_file(self, rel):
        root = os.path.realpath(FILES_DIR)
        target = os.path.realpath(os.path.join(root, rel.lstrip("/")))
        if os.path.commonpath([root, target]) != root or not os.path.isfile(target):
            fail(404, "File not found")
        with open(target, "rb") as f:
            self.send(200, f.read(), "application/octet-stream")

    def send_json(self, status, body):
        self.send(status, json.dumps(body).encode("utf-8"), "application/json; charset=utf-8")

    def send(self, status, data, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s %s\n" % (time.strftime("%H:%M:%S"), self.address_string(), fmt % args))


def main():
    global DATA_FILE, FILES_DIR
    parser = argparse.ArgumentParser(description="Stand-in sync server for local runs (not the real one).")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", default="./sync-data.json", help="JSON state file")
    parser.add_argument("--files", default="./files", help="folder served under /api/app/files/")
    args = parser.parse_args()
    DATA_FILE, FILES_DIR = args.data, args.files
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    sys.stderr.write("Stand-in sync server on http://127.0.0.1:%d (data %s, files %s)\n"
                     % (args.port, DATA_FILE, FILES_DIR))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
