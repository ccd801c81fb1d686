#!/usr/bin/env python3
"""Stand-in for the app's backend, for running and testing the app on 127.0.0.1.

It is not the real service. It answers every endpoint that BackendApi and PolygonApi call, with
the paths, JSON fields and error texts the app reads, and computes each answer from its SQLite
store (--db) and the data files in stubs/data/:
  - accounts: sign-up, log-in with a sum captcha after three refusals, access tokens that expire
    after --token-ttl seconds and refresh tokens, password/username/email changes, password reset
    by a 6-digit code that is printed to stdout (the mail stand-in), push device tokens;
  - per-user trades and watchlist (a new user's is empty; a free user is held to /pay/config's
    limits), price alerts (checked against the latest close whenever they are listed), tax report
    (FIFO), portfolio value history (Pro only);
  - market data from the data files: quotes, daily candles, one session of minute bars (AAPL's,
    scaled to each other ticker's latest close), search, sectors, news, dividends, next earnings,
    fundamentals, ETF holdings. The candles' dates are laid out at run time on weekdays ending on
    the latest weekday up to today (New York time), so the data always looks current; holidays are
    not skipped.
What it does not do: send push messages or mail, take payments or check licences. /pay/create
stores an order with stand-in signatures, /pay/status always answers "pending" (billing stand-in)
and /membership/activate always refuses (licence stand-in). Only the users table's tier and
pro_expires_at (seconds, 0 = no end) make a user Pro, and /membership/history lists the rows of
membership_records (times in seconds); nothing in this server writes either: only test code does.

Start: python3 stubs/backend.py --port 8000 --db /tmp/backend.db [--token-ttl 3600]
"""
import argparse, csv, datetime, hashlib, hmac, json, math, os, re, secrets, sqlite3, time, traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
PAY = {"alipay_app_id": "2021000000000000", "wechat_app_id": "wx0000000000000000",
       "free_watchlist_limit": 5, "free_trades_limit": 20,
       "monthly_price": "18", "yearly_price": "128", "yearly_original": "216"}
PLANS = {"monthly": float(PAY["monthly_price"]), "yearly": float(PAY["yearly_price"])}
SIGN_KEY = b"stand-in-signing-key"  # signs the stand-in's pay orders; no payment service knows it
TICKER_RE = re.compile(r"[A-Z0-9.\-]{1,10}")
EMAIL_RE = re.compile(r"[^@\s]+@[^@\s]+\.[^@\s]+")
ARGS = None

SCHEMA = """
CREATE TABLE IF NOT EXISTS users(id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT UNIQUE NOT NULL,
  email TEXT UNIQUE NOT NULL, pw_salt TEXT NOT NULL, pw_hash TEXT NOT NULL,
  tier TEXT NOT NULL DEFAULT 'free', pro_expires_at INTEGER NOT NULL DEFAULT 0, created_at TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS tokens(token TEXT PRIMARY KEY, user_id INTEGER NOT NULL, kind TEXT NOT NULL,
  expires_at REAL NOT NULL);
CREATE TABLE IF NOT EXISTS captchas(id TEXT PRIMARY KEY, purpose TEXT NOT NULL, answer TEXT NOT NULL,
  expires_at REAL NOT NULL);
CREATE TABLE IF NOT EXISTS login_failures(username TEXT PRIMARY KEY, count INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS reset_codes(user_id INTEGER PRIMARY KEY, code TEXT NOT NULL, expires_at REAL NOT NULL);
CREATE TABLE IF NOT EXISTS trades(id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL,
  side TEXT NOT NULL, ticker TEXT NOT NULL, date TEXT NOT NULL, price REAL NOT NULL, shares REAL NOT NULL,
  commission REAL NOT NULL DEFAULT 0, platform_fee REAL NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS watchlist(user_id INTEGER NOT NULL, ticker TEXT NOT NULL, group_name TEXT NOT NULL,
  position INTEGER NOT NULL, PRIMARY KEY(user_id, ticker));
CREATE TABLE IF NOT EXISTS alerts(id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL,
  ticker TEXT NOT NULL, condition TEXT NOT NULL, threshold REAL NOT NULL, is_active INTEGER NOT NULL DEFAULT 1,
  triggered_at TEXT, created_at TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS device_tokens(token TEXT PRIMARY KEY, user_id INTEGER NOT NULL, updated_at REAL NOT NULL);
CREATE TABLE IF NOT EXISTS orders(order_id TEXT PRIMARY KEY, user_id INTEGER NOT NULL, plan TEXT NOT NULL,
  method TEXT NOT NULL, amount REAL NOT NULL, created_at INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS membership_records(id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL,
  plan TEXT NOT NULL, method TEXT NOT NULL, amount REAL, expires_at INTEGER NOT NULL DEFAULT 0,
  created_at INTEGER NOT NULL);
"""


class ApiError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


# ── Data files ───────────────────────────────────────────────────────────────
def read_csv(*path):
    with open(os.path.join(DATA, *path), newline="", encoding="utf-8") as f:
        return list(csv.DictReader(f))


COMPANIES = {r["ticker"]: r for r in read_csv("companies.csv")}
DAILY = {}  # ticker -> [(open, high, low, close, volume)], oldest first
for _t in COMPANIES:
    DAILY[_t] = []
    for r in read_csv("daily", _t + ".csv"):
        c = float(r["close"])
        DAILY[_t].append((c + int(r["open_c"]) / 100, c + int(r["high_c"]) / 100, c + int(r["low_c"]) / 100,
                          c, int(r["volume_k"]) * 1000))
MINUTES = {f[:-4]: read_csv("minute", f) for f in os.listdir(os.path.join(DATA, "minute"))}
NEWS = read_csv("news.csv")
DIVIDENDS = read_csv("dividends.csv")
HOLDINGS = read_csv("fund_holdings.csv")


def today():
    try:
        from zoneinfo import ZoneInfo
        return datetime.datetime.now(ZoneInfo("America/New_York")).date()
    except Exception:
        return (datetime.datetime.now(datetime.timezone.utc) - datetime.timedelta(hours=5)).date()


_axis_cache = {}


def axis():
    """Dates of the data rows: weekdays, the last one the latest weekday up to today."""
    d = today()
    if d not in _axis_cache:
        day, dates = d, []
        while len(dates) < max(len(v) for v in DAILY.values()):
            if day.weekday() < 5:
                dates.append(day.isoformat())
            day -= datetime.timedelta(days=1)
        _axis_cache.clear()
        _axis_cache[d] = dates[::-1]
    return _axis_cache[d]


def known(t):
    t = t.upper()
    if t not in COMPANIES:
        raise ApiError(404, "未找到股票代码 " + t)
    return t


def candles(t):
    dates = axis()
    rows = DAILY[t]
    return [{"date": dates[len(dates) - len(rows) + i], "open": round(o, 2), "high": round(h, 2),
             "low": round(l, 2), "close": round(c, 2), "volume": v} for i, (o, h, l, c, v) in enumerate(rows)]


def quote(t):
    cs = candles(t)
    last, prev = cs[-1], cs[-2]
    change = last["close"] - prev["close"]
    return {"ticker": t, "name": COMPANIES[t]["name"], "price": last["close"], "prevClose": prev["close"],
            "open": last["open"], "high": last["high"], "low": last["low"], "volume": last["volume"],
            "change": round(change, 2), "changePct": round(change / prev["close"] * 100, 4), "date": last["date"]}


def dividends(t):
    dates = axis()
    out = []
    for r in DIVIDENDS:
        if r["ticker"] == t:
            ex = dates[-1 - int(r["ex_trading_days_ago"])]
            pay = datetime.date.fromisoformat(ex) + datetime.timedelta(days=int(r["pay_after_days"]))
            out.append({"ex_date": ex, "pay_date": pay.isoformat(), "cash_amount": float(r["cash_amount"]),
                        "frequency": int(r["frequency"]) if r["frequency"] else None})
    return sorted(out, key=lambda d: d["ex_date"], reverse=True)


def days_ago(n):
    return (today() - datetime.timedelta(days=n)).isoformat()


# ── Store helpers ────────────────────────────────────────────────────────────
def now_iso():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


def hash_pw(pw, salt):
    return hashlib.pbkdf2_hmac("sha256", pw.encode(), bytes.fromhex(salt), 100_000).hex()


def pw_ok(user, pw):
    return secrets.compare_digest(hash_pw(str(pw), user["pw_salt"]), user["pw_hash"])


def new_salt_hash(pw):
    salt = secrets.token_hex(16)
    return salt, hash_pw(pw, salt)


def is_pro(u):
    return u["tier"] == "pro" and (u["pro_expires_at"] == 0 or u["pro_expires_at"] > time.time())


def user_json(u):
    return {"id": u["id"], "username": u["username"], "email": u["email"],
            "tier": "pro" if is_pro(u) else "free", "pro_expires_at": u["pro_expires_at"],
            "created_at": u["created_at"]}


def issue_tokens(con, u):
    now = time.time()
    con.execute("DELETE FROM tokens WHERE expires_at < ?", (now,))
    access, refresh = secrets.token_urlsafe(32), secrets.token_urlsafe(32)
    con.execute("INSERT INTO tokens VALUES(?,?,?,?)", (access, u["id"], "access", now + ARGS.token_ttl))
    con.execute("INSERT INTO tokens VALUES(?,?,?,?)", (refresh, u["id"], "refresh", now + ARGS.refresh_ttl))
    return {"access_token": access, "refresh_token": refresh, "token_type": "bearer", "user": user_json(u)}


def check_captcha(con, cid, answer, purpose):
    row = con.execute("SELECT * FROM captchas WHERE id = ?", (str(cid),)).fetchone()
    con.execute("DELETE FROM captchas WHERE id = ?", (str(cid),))  # one try per question
    if row is None or row["purpose"] != purpose:
        raise ApiError(400, "验证码无效，请刷新后重试")
    if row["expires_at"] < time.time():
        raise ApiError(400, "验证码已过期，请刷新后重试")
    if str(answer).strip() != row["answer"]:
        raise ApiError(400, "验证码错误")


def text(body, key):
    v = body.get(key)
    return "" if v is None else str(v)


def number(body, key, default=None):
    v = body.get(key, default)
    try:
        v = float(v)
    except (TypeError, ValueError):
        raise ApiError(400, key + " 必须是数字")
    if math.isnan(v) or math.isinf(v):
        raise ApiError(400, key + " 必须是数字")
    return v


def ticker_arg(t):
    t = t.strip().upper()
    if not TICKER_RE.fullmatch(t):
        raise ApiError(400, "股票代码无效")
    return t


# ── Handlers: accounts ───────────────────────────────────────────────────────
def captcha(r):
    purpose = r.q("purpose", "login")
    a, b = secrets.randbelow(9) + 1, secrets.randbelow(9) + 1
    cid = secrets.token_hex(8)
    r.con.execute("INSERT INTO captchas VALUES(?,?,?,?)", (cid, purpose, str(a + b), time.time() + 300))
    return {"id": cid, "question": "%d + %d = ?" % (a, b)}


def register(r):
    b = r.body
    username, email, pw = text(b, "username").strip(), text(b, "email").strip(), text(b, "password")
    if text(b, "captcha_id"):
        check_captcha(r.con, b["captcha_id"], text(b, "captcha_answer"), "register")
    if len(username) < 2:
        raise ApiError(400, "用户名至少2个字符")
    if not EMAIL_RE.fullmatch(email):
        raise ApiError(400, "邮箱格式不正确")
    if len(pw) < 6:
        raise ApiError(400, "密码至少6位")
    if r.con.execute("SELECT 1 FROM users WHERE username = ?", (username,)).fetchone():
        raise ApiError(400, "用户名已存在")
    if r.con.execute("SELECT 1 FROM users WHERE lower(email) = lower(?)", (email,)).fetchone():
        raise ApiError(400, "邮箱已被注册")
    salt, h = new_salt_hash(pw)
    cur = r.con.execute("INSERT INTO users(username, email, pw_salt, pw_hash, created_at) VALUES(?,?,?,?,?)",
                        (username, email, salt, h, now_iso()))
    return issue_tokens(r.con, r.con.execute("SELECT * FROM users WHERE id = ?", (cur.lastrowid,)).fetchone())


def login(r):
    b = r.body
    username, pw = text(b, "username").strip(), text(b, "password")
    row = r.con.execute("SELECT count FROM login_failures WHERE username = ?", (username,)).fetchone()
    if text(b, "captcha_id"):
        check_captcha(r.con, b["captcha_id"], text(b, "captcha_answer"), "login")
    elif row and row["count"] >= 3:
        raise ApiError(403, {"code": "CAPTCHA_REQUIRED", "message": "登录失败次数过多，请完成安全验证"})
    u = r.con.execute("SELECT * FROM users WHERE username = ?", (username,)).fetchone()
    if u is None or not pw_ok(u, pw):
        r.con.execute("INSERT INTO login_failures VALUES(?, 1) ON CONFLICT(username) DO UPDATE SET count = count + 1",
                      (username,))
        raise ApiError(401, "用户名或密码错误")
    r.con.execute("DELETE FROM login_failures WHERE username = ?", (username,))
    return issue_tokens(r.con, u)


def refresh(r):
    rt = text(r.body, "refresh_token")
    row = r.con.execute("SELECT * FROM tokens WHERE token = ? AND kind = 'refresh' AND expires_at > ?",
                        (rt, time.time())).fetchone()
    u = row and r.con.execute("SELECT * FROM users WHERE id = ?", (row["user_id"],)).fetchone()
    if not u:
        raise ApiError(401, "Refresh Token 无效或已过期")
    r.con.execute("DELETE FROM tokens WHERE token = ?", (rt,))
    return issue_tokens(r.con, u)


def me(r):
    return user_json(r.user)


def change_password(r):
    if not pw_ok(r.user, text(r.body, "old_password")):
        raise ApiError(400, "原密码错误")
    new = text(r.body, "new_password")
    if len(new) < 6:
        raise ApiError(400, "新密码至少6位")
    r.con.execute("UPDATE users SET pw_salt = ?, pw_hash = ? WHERE id = ?", (*new_salt_hash(new), r.user["id"]))
    return {"message": "密码已修改"}


def change_username(r):
    name = text(r.body, "new_username").strip()
    if len(name) < 2:
        raise ApiError(400, "用户名至少2个字符")
    if not pw_ok(r.user, text(r.body, "password")):
        raise ApiError(400, "密码错误")
    if r.con.execute("SELECT 1 FROM users WHERE username = ? AND id != ?", (name, r.user["id"])).fetchone():
        raise ApiError(400, "用户名已存在")
    r.con.execute("UPDATE users SET username = ? WHERE id = ?", (name, r.user["id"]))
    return {"username": name}


def change_email(r):
    email = text(r.body, "new_email").strip()
    if not EMAIL_RE.fullmatch(email):
        raise ApiError(400, "邮箱格式不正确")
    if not pw_ok(r.user, text(r.body, "password")):
        raise ApiError(400, "密码错误")
    if r.con.execute("SELECT 1 FROM users WHERE lower(email) = lower(?) AND id != ?",
                     (email, r.user["id"])).fetchone():
        raise ApiError(400, "邮箱已被注册")
    r.con.execute("UPDATE users SET email = ? WHERE id = ?", (email, r.user["id"]))
    return {"email": email}


def find_user(con, identifier):
    identifier = identifier.strip()
    return con.execute("SELECT * FROM users WHERE username = ? OR lower(email) = lower(?)",
                       (identifier, identifier)).fetchone()


def forgot_password(r):
    ident = text(r.body, "identifier")
    u = find_user(r.con, ident)
    if u is None:
        print("[mail stand-in] no account for %r, nothing sent" % ident, flush=True)
    else:
        code = "%06d" % secrets.randbelow(1_000_000)
        r.con.execute("INSERT OR REPLACE INTO reset_codes VALUES(?,?,?)", (u["id"], code, time.time() + 600))
        print("[mail stand-in] to %s (%s): password reset code %s, valid 10 minutes"
              % (u["email"], u["username"], code), flush=True)
    return {"message": "验证码已发送至注册邮箱"}


def reset_password(r):
    new = text(r.body, "new_password")
    if len(new) < 6:
        raise ApiError(400, "新密码至少6位")
    u = find_user(r.con, text(r.body, "identifier"))
    row = u and r.con.execute("SELECT * FROM reset_codes WHERE user_id = ?", (u["id"],)).fetchone()
    if not row or row["expires_at"] < time.time() or row["code"] != text(r.body, "code").strip():
        raise ApiError(400, "验证码无效或已过期")
    r.con.execute("UPDATE users SET pw_salt = ?, pw_hash = ? WHERE id = ?", (*new_salt_hash(new), u["id"]))
    r.con.execute("DELETE FROM reset_codes WHERE user_id = ?", (u["id"],))
    r.con.execute("DELETE FROM login_failures WHERE username = ?", (u["username"],))
    return {"message": "密码已重置，请重新登录"}


def fcm_put(r):
    token = text(r.body, "token").strip()
    if not token:
        raise ApiError(400, "token 不能为空")
    r.con.execute("INSERT OR REPLACE INTO device_tokens VALUES(?,?,?)", (token, r.user["id"], time.time()))
    return {"message": "ok"}


def fcm_delete(r):
    r.con.execute("DELETE FROM device_tokens WHERE token = ? AND user_id = ?",
                  (text(r.body, "token"), r.user["id"]))
    return {"message": "ok"}


# ── Handlers: trades, watchlist, alerts ──────────────────────────────────────
TRADE_COLS = ("id", "side", "ticker", "date", "price", "shares", "commission", "platform_fee")


def trade_json(row):
    return {k: row[k] for k in TRADE_COLS}


def trade_fields(b):
    side = text(b, "side").upper()
    if side not in ("BUY", "SELL"):
        raise ApiError(400, "side 必须是 BUY 或 SELL")
    ticker = ticker_arg(text(b, "ticker"))
    try:
        date = datetime.date.fromisoformat(text(b, "date")).isoformat()
    except ValueError:
        raise ApiError(400, "日期格式应为 YYYY-MM-DD")
    price, shares = number(b, "price"), number(b, "shares")
    fee, pfee = number(b, "commission", 0), number(b, "platform_fee", 0)
    if price <= 0 or shares <= 0:
        raise ApiError(400, "价格和股数必须大于0")
    if fee < 0 or pfee < 0:
        raise ApiError(400, "费用不能为负数")
    return side, ticker, date, price, shares, fee, pfee


def user_trades(r, ticker=None):
    sql, args = "SELECT * FROM trades WHERE user_id = ?", [r.user["id"]]
    if ticker:
        sql += " AND ticker = ?"
        args.append(ticker.upper())
    return r.con.execute(sql + " ORDER BY date, id", args).fetchall()


def trades_get(r):
    return [trade_json(t) for t in user_trades(r, r.q("ticker"))]


def free_limit(r, key, count_sql, *args):
    """A free user already at /pay/config's limit is refused as /portfolio/history refuses a free
    user; Pro is not limited."""
    if not is_pro(r.user) and r.con.execute(count_sql, (r.user["id"], *args)).fetchone()[0] >= PAY[key]:
        raise ApiError(403, "PRO_REQUIRED")


def trades_post(r):
    free_limit(r, "free_trades_limit", "SELECT COUNT(*) FROM trades WHERE user_id = ?")
    cur = r.con.execute("INSERT INTO trades(user_id, side, ticker, date, price, shares, commission, platform_fee)"
                        " VALUES(?,?,?,?,?,?,?,?)", (r.user["id"], *trade_fields(r.body)))
    return trade_json(r.con.execute("SELECT * FROM trades WHERE id = ?", (cur.lastrowid,)).fetchone())


def own_trade(r, tid):
    row = r.con.execute("SELECT * FROM trades WHERE id = ? AND user_id = ?", (int(tid), r.user["id"])).fetchone()
    if row is None:
        raise ApiError(404, "交易记录不存在")
    return row


def trades_put(r, tid):
    own_trade(r, tid)
    r.con.execute("UPDATE trades SET side = ?, ticker = ?, date = ?, price = ?, shares = ?, commission = ?,"
                  " platform_fee = ? WHERE id = ?", (*trade_fields(r.body), int(tid)))
    return trade_json(own_trade(r, tid))


def trades_delete(r, tid):
    own_trade(r, tid)
    r.con.execute("DELETE FROM trades WHERE id = ?", (int(tid),))
    return {"message": "已删除"}


def watchlist_get(r):
    rows = r.con.execute("SELECT ticker, group_name FROM watchlist WHERE user_id = ? ORDER BY position",
                         (r.user["id"],)).fetchall()
    return [{"ticker": w["ticker"], "group_name": w["group_name"]} for w in rows]


def watchlist_post(r, t):
    t = ticker_arg(t)
    free_limit(r, "free_watchlist_limit", "SELECT COUNT(*) FROM watchlist WHERE user_id = ? AND ticker != ?", t)
    r.con.execute("INSERT OR IGNORE INTO watchlist VALUES(?, ?, '默认',"
                  " (SELECT COALESCE(MAX(position), 0) + 1 FROM watchlist WHERE user_id = ?))",
                  (r.user["id"], t, r.user["id"]))
    return {"ticker": t, "group_name": r.con.execute("SELECT group_name FROM watchlist WHERE user_id = ? AND"
                                                     " ticker = ?", (r.user["id"], t)).fetchone()[0]}


def watchlist_delete(r, t):
    r.con.execute("DELETE FROM watchlist WHERE user_id = ? AND ticker = ?", (r.user["id"], t.upper()))
    return {"message": "已删除"}


def watchlist_group(r, t):
    group = text(r.body, "group_name").strip()
    if not group:
        raise ApiError(400, "分组名不能为空")
    cur = r.con.execute("UPDATE watchlist SET group_name = ? WHERE user_id = ? AND ticker = ?",
                        (group, r.user["id"], t.upper()))
    if cur.rowcount == 0:
        raise ApiError(404, "该股票不在自选中")
    return {"ticker": t.upper(), "group_name": group}


def alert_json(a):
    return {"id": a["id"], "ticker": a["ticker"], "condition": a["condition"], "threshold": a["threshold"],
            "is_active": bool(a["is_active"]), "triggered_at": a["triggered_at"], "created_at": a["created_at"]}


def alerts_get(r):
    uid = r.user["id"]
    for a in r.con.execute("SELECT * FROM alerts WHERE user_id = ? AND is_active = 1", (uid,)).fetchall():
        if a["ticker"] in COMPANIES:
            price = quote(a["ticker"])["price"]
            if price >= a["threshold"] if a["condition"] == "above" else price <= a["threshold"]:
                r.con.execute("UPDATE alerts SET is_active = 0, triggered_at = ? WHERE id = ?", (now_iso(), a["id"]))
    return [alert_json(a) for a in r.con.execute("SELECT * FROM alerts WHERE user_id = ? ORDER BY id", (uid,))]


def alerts_post(r):
    t, cond, th = ticker_arg(text(r.body, "ticker")), text(r.body, "condition"), number(r.body, "threshold")
    if cond not in ("above", "below"):
        raise ApiError(400, "condition 必须是 above 或 below")
    if th <= 0:
        raise ApiError(400, "提醒价格必须大于0")
    cur = r.con.execute("INSERT INTO alerts(user_id, ticker, condition, threshold, created_at) VALUES(?,?,?,?,?)",
                        (r.user["id"], t, cond, th, now_iso()))
    return alert_json(r.con.execute("SELECT * FROM alerts WHERE id = ?", (cur.lastrowid,)).fetchone())


def alerts_delete(r, aid):
    if r.con.execute("DELETE FROM alerts WHERE id = ? AND user_id = ?", (int(aid), r.user["id"])).rowcount == 0:
        raise ApiError(404, "提醒不存在")
    return {"message": "已删除"}


# ── Handlers: portfolio, tax, membership, pay ────────────────────────────────
def portfolio_history(r):
    if not is_pro(r.user):
        raise ApiError(403, "PRO_REQUIRED")
    start = days_ago(max(1, int(r.q("days", "90"))))
    trades = user_trades(r)
    if not trades:
        return []
    closes = {t: {c["date"]: c["close"] for c in candles(t)} for t in {x["ticker"] for x in trades} if t in COMPANIES}
    shares, last_price, out, i = {}, {}, [], 0
    for d in axis():
        while i < len(trades) and trades[i]["date"] <= d:
            t = trades[i]
            sign = 1 if t["side"] == "BUY" else -1
            shares[t["ticker"]] = max(0.0, shares.get(t["ticker"], 0.0) + sign * t["shares"])
            last_price[t["ticker"]] = t["price"]
            i += 1
        if d >= start and d >= trades[0]["date"]:
            value = sum(n * closes.get(t, {}).get(d, last_price[t]) for t, n in shares.items())
            out.append({"date": d, "value": round(value, 2)})
    return out


def tax_report(r):
    year = r.q("year")
    lots, out = {}, []
    for t in user_trades(r):
        fee_ps = (t["commission"] + t["platform_fee"]) / t["shares"]
        if t["side"] == "BUY":
            lots.setdefault(t["ticker"], []).append([t["date"], t["price"], t["shares"], fee_ps])
            continue
        left, queue = t["shares"], lots.get(t["ticker"], [])
        while left > 1e-9 and queue:
            lot = queue[0]
            n = min(lot[2], left)
            cost, proceeds = n * (lot[1] + lot[3]), n * (t["price"] - fee_ps)
            if year is None or t["date"].startswith(str(int(year)) + "-"):
                out.append({"sell_date": t["date"], "ticker": t["ticker"], "shares": round(n, 6),
                            "buy_date": lot[0], "buy_price": lot[1], "sell_price": t["price"],
                            "cost_basis": round(cost, 2), "proceeds": round(proceeds, 2),
                            "gain_loss": round(proceeds - cost, 2)})
            lot[2] -= n
            left -= n
            if lot[2] <= 1e-9:
                queue.pop(0)
    return out


def membership_info(r):
    return {"tier": "pro" if is_pro(r.user) else "free", "expires_at": r.user["pro_expires_at"]}


def membership_activate(r):
    # Licence stand-in: there are no valid codes, every code is refused.
    if not text(r.body, "code").strip():
        raise ApiError(400, "请输入激活码")
    raise ApiError(400, "激活码无效")


def membership_history(r):
    rows = r.con.execute("SELECT * FROM membership_records WHERE user_id = ? ORDER BY created_at DESC, id DESC",
                         (r.user["id"],)).fetchall()
    return [{"plan": m["plan"], "method": m["method"], "amount": m["amount"], "expires_at": m["expires_at"],
             "created_at": m["created_at"]} for m in rows]


def stand_in_sign(params):
    msg = "&".join("%s=%s" % (k, params[k]) for k in sorted(params))
    return hmac.new(SIGN_KEY, msg.encode(), hashlib.sha256).hexdigest()


def pay_create(r):
    plan, method = text(r.body, "plan"), text(r.body, "method")
    if plan not in PLANS:
        raise ApiError(400, "未知的会员方案")
    if method not in ("alipay", "wechat"):
        raise ApiError(400, "不支持的支付方式")
    amount, now = PLANS[plan], int(time.time())
    order_id = "ST%d%s" % (now, secrets.token_hex(4))
    r.con.execute("INSERT INTO orders VALUES(?,?,?,?,?,?)", (order_id, r.user["id"], plan, method, amount, now))
    out = {"order_id": order_id, "plan": plan, "method": method, "amount": amount, "status": "pending"}
    if method == "alipay":
        p = {"app_id": PAY["alipay_app_id"], "method": "alipay.trade.app.pay", "charset": "utf-8",
             "sign_type": "HMAC-SHA256", "version": "1.0", "timestamp": time.strftime("%Y-%m-%d %H:%M:%S"),
             "biz_content": json.dumps({"out_trade_no": order_id, "total_amount": "%.2f" % amount,
                                        "subject": "Pro 会员（%s）" % plan}, ensure_ascii=False)}
        p["sign"] = stand_in_sign(p)
        out["alipay_order_string"] = urlencode(p)
    else:
        p = {"appid": PAY["wechat_app_id"], "partnerid": "1900000000", "prepayid": "wx" + secrets.token_hex(14),
             "noncestr": secrets.token_hex(16), "timestamp": str(now), "package": "Sign=WXPay"}
        p["sign"] = stand_in_sign(p).upper()
        out.update(p)
    return out


def pay_status(r, order_id):
    row = r.con.execute("SELECT order_id FROM orders WHERE order_id = ? AND user_id = ?",
                        (order_id, r.user["id"])).fetchone()
    if row is None:
        raise ApiError(404, "订单不存在")
    # Billing stand-in: no payment ever arrives, so every order stays unpaid.
    return {"order_id": order_id, "status": "pending"}


# ── Handlers: market data ────────────────────────────────────────────────────
def quote_get(r, t):
    return quote(known(t))


def snapshots(r):
    tickers = [t.strip().upper() for t in r.q("tickers", "").split(",")]
    return [quote(t) for t in dict.fromkeys(tickers) if t in COMPANIES]


def history(r, t):
    start = days_ago(max(1, int(r.q("days", "1825"))))
    return [c for c in candles(known(t)) if c["date"] >= start]


def intraday(r, t):
    """A ticker without its own minute file gets AAPL's session scaled to its latest close and volume."""
    t = known(t)
    rows, kp, kv = MINUTES.get(t), 1, 1
    if not rows:
        rows, q, base = MINUTES["AAPL"], quote(t), quote("AAPL")
        kp, kv = q["price"] / float(rows[-1]["close"]), q["volume"] / base["volume"]
    return [{"minute_of_day": int(m["minute_of_day"]), "close": round(float(m["close"]) * kp, 2),
             "volume": round(int(m["volume"]) * kv)} for m in rows]


def search(r):
    q = r.q("q", "").strip().upper()
    if not q:
        return []
    hits = sorted(t for t in COMPANIES if t.startswith(q))
    hits += sorted(t for t, c in COMPANIES.items() if q in c["name"].upper() and t not in hits)
    return [{"ticker": t, "name": COMPANIES[t]["name"]} for t in hits[:10]]


def sector(r, t):
    c = COMPANIES[known(t)]
    return {"ticker": c["ticker"], "name": c["name"], "sector": c["sector"], "sic_description": c["sic_description"]}


def news(r, t):
    t, now = known(t), int(time.time())
    items = [{"datetime": now - int(n["hours_ago"]) * 3600, "headline": n["headline"], "summary": n["summary"],
              "url": n["url"], "source": n["source"]} for n in NEWS if n["ticker"] == t]
    return sorted(items, key=lambda n: n["datetime"], reverse=True)


def dividends_get(r, t):
    return dividends(known(t))


def fund_holdings(r, t):
    t = known(t)
    rows = [{"symbol": h["symbol"], "name": h["name"], "percent": float(h["percent"])} for h in HOLDINGS
            if h["fund"] == t]
    return sorted(rows, key=lambda h: h["percent"], reverse=True)


def earnings(r, t):
    c = COMPANIES[known(t)]
    if not c["earnings_in_days"]:
        raise ApiError(404, "暂无财报日期")
    d = today() + datetime.timedelta(days=int(c["earnings_in_days"]))
    while d.weekday() >= 5:
        d += datetime.timedelta(days=1)
    return {"ticker": c["ticker"], "date": d.isoformat(), "hour": c["earnings_hour"]}


def fundamentals(r, t):
    t = known(t)
    q, c = quote(t), COMPANIES[t]
    year = [x for x in candles(t) if x["date"] >= days_ago(365)]
    out = {"ticker": t, "week52High": max(x["high"] for x in year), "week52Low": min(x["low"] for x in year),
           "marketCap": round(q["price"] * float(c["shares_out_m"]), 2)}  # millions of USD, as the app reads it
    if c["eps"]:
        out["eps"] = float(c["eps"])
        out["pe"] = round(q["price"] / float(c["eps"]), 2)
    paid = sum(d["cash_amount"] for d in dividends(t) if d["ex_date"] >= days_ago(365))
    if paid > 0:
        out["dividendYield"] = round(paid / q["price"] * 100, 2)
    return out


# ── Routing and HTTP ─────────────────────────────────────────────────────────
T, N = r"([^/]+)", r"(\d+)"
ROUTES = [(m, re.compile(p), f, auth) for m, p, f, auth in [
    ("GET", "/captcha", captcha, False), ("POST", "/auth/register", register, False),
    ("POST", "/auth/login", login, False), ("POST", "/auth/refresh", refresh, False),
    ("GET", "/auth/me", me, True), ("PUT", "/auth/change-password", change_password, True),
    ("PUT", "/auth/change-username", change_username, True), ("PUT", "/auth/change-email", change_email, True),
    ("POST", "/auth/forgot-password", forgot_password, False),
    ("POST", "/auth/reset-password", reset_password, False),
    ("PUT", "/auth/fcm-token", fcm_put, True), ("DELETE", "/auth/fcm-token", fcm_delete, True),
    ("GET", "/trades", trades_get, True), ("POST", "/trades", trades_post, True),
    ("PUT", "/trades/" + N, trades_put, True), ("DELETE", "/trades/" + N, trades_delete, True),
    ("GET", "/watchlist", watchlist_get, True), ("POST", "/watchlist/" + T, watchlist_post, True),
    ("DELETE", "/watchlist/" + T, watchlist_delete, True), ("PUT", "/watchlist/" + T + "/group", watchlist_group, True),
    ("GET", "/alerts", alerts_get, True), ("POST", "/alerts", alerts_post, True),
    ("DELETE", "/alerts/" + N, alerts_delete, True),
    ("GET", "/portfolio/history", portfolio_history, True), ("GET", "/tax/report", tax_report, True),
    ("GET", "/membership/info", membership_info, True), ("POST", "/membership/activate", membership_activate, True),
    ("GET", "/membership/history", membership_history, True),
    ("GET", "/pay/config", lambda r: PAY, False), ("POST", "/pay/create", pay_create, True),
    ("GET", "/pay/status/" + T, pay_status, True),
    ("GET", "/quote/" + T, quote_get, False), ("GET", "/snapshots", snapshots, False),
    ("GET", "/history/" + T, history, False), ("GET", "/intraday/" + T, intraday, False),
    ("GET", "/search/ticker", search, False), ("GET", "/sector/" + T, sector, False),
    ("GET", "/news/" + T, news, False), ("GET", "/dividends/" + T, dividends_get, False),
    ("GET", "/fund-holdings/" + T, fund_holdings, False), ("GET", "/earnings/" + T, earnings, False),
    ("GET", "/fundamentals/" + T, fundamentals, True),
]]


class Req:
    def __init__(self, con, query, body):
        self.con, self.query, self.body, self.user = con, query, body, None

    def q(self, key, default=None):
        return self.query.get(key, [default])[0]


def connect():
    con = sqlite3.connect(ARGS.db, timeout=10)
    con.row_factory = sqlite3.Row
    return con


def auth_user(con, header):
    token = header[7:].strip() if header and header.startswith("Bearer ") else ""
    row = con.execute("SELECT u.* FROM tokens t JOIN users u ON u.id = t.user_id WHERE t.token = ?"
                      " AND t.kind = 'access' AND t.expires_at > ?", (token, time.time())).fetchone()
    if row is None:
        raise ApiError(401, "登录已过期，请重新登录" if token else "未登录")
    return row


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        status, out = 200, None
        try:
            for method, rx, fn, auth in ROUTES:
                m = rx.fullmatch(url.path)
                if method == self.command and m:
                    break
            else:
                raise ApiError(404, "Not Found")
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise ApiError(400, "请求体不是有效的 JSON")
            if not isinstance(body, dict):
                raise ApiError(400, "请求体必须是 JSON 对象")
            con = connect()
            try:
                r = Req(con, parse_qs(url.query), body)
                if auth:
                    r.user = auth_user(con, self.headers.get("Authorization"))
                out = fn(r, *m.groups())
            except ValueError:
                raise ApiError(400, "参数无效")
            finally:
                con.commit()  # refusals keep what they wrote on purpose (failed-login counts, used captchas)
                con.close()
        except ApiError as e:
            status, out = e.status, {"detail": e.detail}
        except Exception:
            traceback.print_exc()
            status, out = 500, {"detail": "服务器内部错误"}
        data = json.dumps(out, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def main():
    global ARGS
    p = argparse.ArgumentParser(description="Stand-in for the app's backend on 127.0.0.1")
    p.add_argument("--port", type=int, default=8000, help="0 picks a free port (printed at start)")
    p.add_argument("--db", default="/tmp/backend.db", help="SQLite store file, created if missing")
    p.add_argument("--token-ttl", type=float, default=3600, help="access-token lifetime in seconds")
    p.add_argument("--refresh-ttl", type=float, default=30 * 86400, help="refresh-token lifetime in seconds")
    ARGS = p.parse_args()
    con = connect()
    con.executescript(SCHEMA)
    con.close()
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print("backend stand-in listening on http://127.0.0.1:%d (store %s)" % (server.server_address[1], ARGS.db),
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
