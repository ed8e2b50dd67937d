#!/usr/bin/env python3
"""Stand-in for the LLM gateway, which can't be had here.

Serves POST /v1/chat/completions in the OpenAI chat-completions format on 127.0.0.1. It is no
model: for each request it prints the model asked for and the last message's text, then answers
with the next line of its standard input, verbatim, so an operator plays the model (typing live,
or piping a file of replies, one a line). With "stream": true the reply goes out as server-sent
events in deltas of a few characters, ending with [DONE]. When the input has run out it answers 503.

    python3 stubs/gateway/gateway.py [PORT]      (default 8787)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Gateway(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.rstrip("/") != "/v1/chat/completions":
            self.send_error(404)
            return
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        content = (request.get("messages") or [{}])[-1].get("content") or ""
        image = ""
        if isinstance(content, list):
            image = " [image attached]" if any(p.get("type") == "image_url" for p in content) else ""
            content = " ".join(p.get("text", "") for p in content if p.get("type") == "text")
        print(f"\n--- model {request.get('model')!r} asks:\n{content}{image}\n--- reply:", flush=True)
        line = sys.stdin.readline()
        if not line:
            self.answer(503, "application/json",
                        json.dumps({"error": {"message": "the gateway's operator has no more replies"}}))
            return
        reply = line.rstrip("\n")
        if request.get("stream"):
            events = [{"choices": [{"index": 0, "delta": {"content": reply[i:i + 4]}}]}
                      for i in range(0, len(reply), 4)]
            self.answer(200, "text/event-stream",
                        "".join(f"data: {json.dumps(e)}\n\n" for e in events) + "data: [DONE]\n\n")
        else:
            self.answer(200, "application/json", json.dumps({
                "object": "chat.completion", "model": request.get("model"),
                "choices": [{"index": 0, "message": {"role": "assistant", "content": reply},
                             "finish_reason": "stop"}]}))

    def answer(self, status, content_type, body):
        data = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print(f"gateway stand-in on http://127.0.0.1:{port}", flush=True)
    HTTPServer(("127.0.0.1", port), Gateway).serve_forever()
