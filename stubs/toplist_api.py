#!/usr/bin/env python3
"""Local stand-in for the toplist's claim API, for trying the library here; not the real service.

Serves under /api/v1 the three calls the library makes (claims/votes.php, claims/store.php and
claims/ack.php), checks the server key and id, and keeps the pending votes and store orders of the
--data file in memory: claimed entries are leased, acknowledged ones removed.
Python 3 standard library only.
"""
import argparse
import json
import uuid
from http.server import BaseHTTPRequestHandler, HTTPServer

PREFIX = "/api/v1/claims/"


class ClaimApi:
    def __init__(self, key, server_id, data):
        self.key, self.server_id = key, server_id
        self.votes = {player: list(entries) for player, entries in data.get("votes", {}).items()}
        self.orders = {player: list(entries) for player, entries in data.get("orders", {}).items()}
        self.leases = {}  # claim or order id -> (lease token, list the entry sits in, entry)
        self.answered = {}  # (call, Idempotency-Key) -> the first answer to that claim

    def handle(self, call, headers, body):
        if headers.get("Authorization") != "Bearer " + self.key:
            return 401, {"message": "Unknown server key"}
        if headers.get("X-Server-Id") != self.server_id:
            return 403, {"message": "The key belongs to another server"}
        if call == "ack.php":
            return self.acknowledge(body)
        if call not in ("votes.php", "store.php"):
            return 404, {"message": "No such call"}
        if not str(body.get("player") or "").strip():
            return 400, {"message": "player is required"}
        remembered = (call, headers.get("Idempotency-Key"))
        if remembered[1] and remembered in self.answered:
            return self.answered[remembered]
        answer = self.claim_votes(body["player"]) if call == "votes.php" else self.claim_order(body["player"])
        self.answered[remembered] = answer
        return answer

    def unleased(self, entries, id_key):
        return [entry for entry in entries if entry[id_key] not in self.leases]

    def claim_votes(self, player):
        pending = self.votes.get(player, [])
        entries = self.unleased(pending, "claim_id")
        token = uuid.uuid4().hex
        for entry in entries:
            self.leases[entry["claim_id"]] = (token, pending, entry)
        rewards = [{"claim_id": e["claim_id"], "name": e["name"], "commands": e["commands"]} for e in entries]
        return 200, {"status": "SUCCESS", "message": "%d vote reward(s)" % len(rewards),
                     "lease_token": token, "rewards": rewards}

    def claim_order(self, player):
        pending = self.orders.get(player, [])
        entries = self.unleased(pending, "order_id")
        if not entries:
            return 200, {"status": "SUCCESS", "message": "No pending order", "items": []}
        order, token = entries[0], uuid.uuid4().hex
        self.leases[order["order_id"]] = (token, pending, order)
        return 200, {"status": "SUCCESS", "message": "1 store order", "order_id": order["order_id"],
                     "lease_token": token, "items": order["items"]}

    def acknowledge(self, body):
        claim = body.get("claim_id") or body.get("order_id")
        if claim not in self.leases:
            return 404, {"message": "Nothing leased under %s" % claim}
        token, pending, entry = self.leases[claim]
        if body.get("lease_token") != token:
            return 409, {"message": "Wrong lease token for %s" % claim}
        del self.leases[claim]
        pending.remove(entry)
        return 200, {"status": "SUCCESS", "message": "Acknowledged %s" % claim}


class Handler(BaseHTTPRequestHandler):
    api = None

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            body = None
        if not self.path.startswith(PREFIX):
            status, answer = 404, {"message": "No such call"}
        elif not isinstance(body, dict):
            status, answer = 400, {"message": "The body must be a JSON object"}
        else:
            status, answer = self.api.handle(self.path[len(PREFIX):], self.headers, body)
        payload = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.send_header("X-Request-Id", uuid.uuid4().hex[:12])
        self.end_headers()
        self.wfile.write(payload)
        print("%s %s test_mode=%s status=%d" % (self.path, json.dumps(body), self.headers.get("X-Test-Mode"), status), flush=True)

    def log_message(self, *arguments):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--key", required=True)
    parser.add_argument("--server-id", required=True)
    parser.add_argument("--data", required=True)
    options = parser.parse_args()
    with open(options.data, encoding="utf-8") as data:
        Handler.api = ClaimApi(options.key, options.server_id, json.load(data))
    server = HTTPServer(("127.0.0.1", options.port), Handler)
    print("Toplist API stand-in on http://localhost:%d/api/v1" % options.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
