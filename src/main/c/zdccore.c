/*
 * The game's native core, bound by ZdcCoreLib.kt through JNA. It answers the campaign, briefing
 * and daily queries from the tables in content.c, runs seeded mission sessions addressed by
 * integer handles, keeps the wallet and the daily streak in a small JSON file, and checks licences
 * with OpenSSL's Ed25519. Every answer is a malloc'ed compact JSON string, keys in a fixed order,
 * that zdc_free releases. Only the zdc_ functions are exported.
 */
#include <ctype.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/evp.h>
#include "zdc.h"

/* JSON writer: every value is written with a trailing comma, which jclose and jfinish take back. */
typedef struct { char *p; size_t n, cap; } Buf;

static void jprintf(Buf *b, const char *f, ...)
{
    va_list a;
    int k;
    va_start(a, f);
    k = vsnprintf(NULL, 0, f, a);
    va_end(a);
    if (b->n + k + 2 > b->cap) b->p = realloc(b->p, b->cap = (b->n + k + 2) * 2);
    va_start(a, f);
    vsnprintf(b->p + b->n, k + 1, f, a);
    va_end(a);
    b->n += k;
}

static void jquote(Buf *b, const char *s)
{
    jprintf(b, "\"");
    for (; *s; s++) {
        unsigned char c = *s;
        if (c == '"' || c == '\\') jprintf(b, "\\%c", c);
        else if (c < 0x20) jprintf(b, "\\u%04x", c);
        else jprintf(b, "%c", c);
    }
    jprintf(b, "\",");
}

static void jquotef(Buf *b, const char *f, ...)
{
    char t[400];
    va_list a;
    va_start(a, f);
    vsnprintf(t, sizeof t, f, a);
    va_end(a);
    jquote(b, t);
}

static void jpair(Buf *b, const char *k, const char *v) { jprintf(b, "\"%s\":", k); jquote(b, v); }

static void jclose(Buf *b, char c)
{
    if (b->p[b->n - 1] == ',') b->n--;
    jprintf(b, "%c,", c);
}

static char *jfinish(Buf *b)
{
    if (b->p[b->n - 1] == ',') b->p[--b->n] = 0;
    return b->p;
}

#define JBOOL(x) ((x) ? "true" : "false")

static const char *DIFFICULTY[] = {"easy", "normal", "hard", "expert"};
static const char TYPE_LETTERS[] = "egpstoadci";
static const char *TYPE_NAMES[] = {"external", "gateway", "endpoint", "server", "storage", "ot",
                                   "application", "database", "scada", "integration"};
static const char *PHASES[] = {"recon", "intrusion", "lateral", "exfiltration"};
static const char *EVIDENCE[] = {"none", "partial", "strong"};
static const char *INDICATORS[] = {"Beacon to an unknown host", "Credential dump on disk",
                                   "Unsigned service installed", "Scheduled task persistence",
                                   "Event logs cleared"};

/* A mission as the callers see it: the daily one borrows a free chapter's map and texts. */
typedef struct { const Mission *m; char id[40], code[8], name[48]; int num; } Info;

static long today(void) { return (long)(time(NULL) / 86400); }

static void info(int i, Info *f)
{
    const Mission *m = &zdc_tab[i];
    const char *s;
    char *d;
    f->m = m;
    f->num = i < NCHAP ? i + 1 : i - NCHAP + 1;
    sprintf(f->code, i < NCHAP ? "CH%02d" : "TR%02d", f->num);
    d = f->id + sprintf(f->id, "%s_", f->code);
    for (s = m->name; *s; s++) *d++ = *s == ' ' ? '_' : toupper((unsigned char)*s);
    *d = 0;
    strcpy(f->name, m->name);
}

static int find(const char *id, Info *f)
{
    int i;
    if (!id) return 0;
    if (!strcmp(id, "daily")) {
        info(today() % 10, f);
        strcpy(f->id, "daily");
        sprintf(f->name, "Daily \xc2\xb7 %s", f->m->name);
        return 1;
    }
    for (i = 0; i < NMIS; i++) {
        info(i, f);
        if (!strcmp(f->id, id)) return 1;
    }
    return 0;
}

static void entry(Buf *b, int i)
{
    Info f;
    info(i, &f);
    jprintf(b, "{");
    jpair(b, "id", f.id);
    jprintf(b, "\"number\":%d,", f.num);
    jpair(b, "code", f.code);
    jpair(b, "sector", f.m->sector);
    jpair(b, "title", f.m->title);
    jpair(b, "summary", f.m->summary);
    jpair(b, "name", f.name);
    jprintf(b, "\"free\":%s,", JBOOL(i < 10 || i >= NCHAP));
    jclose(b, '}');
}

char *zdc_campaign(void)
{
    Buf b = {0};
    int i;
    jprintf(&b, "{\"chapters\":[");
    for (i = 0; i < NMIS; i++) {
        if (i == NCHAP) {
            jclose(&b, ']');
            jprintf(&b, "\"training\":[");
        }
        entry(&b, i);
    }
    jclose(&b, ']');
    jclose(&b, '}');
    return jfinish(&b);
}

char *zdc_missions(void)
{
    Buf b = {0};
    int i;
    jprintf(&b, "[");
    for (i = 0; i < NMIS; i++) entry(&b, i);
    jclose(&b, ']');
    return jfinish(&b);
}

char *zdc_mission_briefing(const char *id)
{
    Buf b = {0};
    Info f;
    if (!find(id, &f)) {
        jprintf(&b, "{\"error\":\"unknown mission\"}");
        return jfinish(&b);
    }
    jprintf(&b, "{");
    jpair(&b, "id", f.id);
    jpair(&b, "name", f.name);
    jpair(&b, "situationReport", f.m->report);
    jpair(&b, "goal", f.m->goal);
    jprintf(&b, "\"winConditions\":[");
    jquotef(&b, "Keep %s safe", f.m->n[(int)f.m->target].name);
    jquotef(&b, "Hold for %d turns", f.m->turns);
    jquote(&b, "Keep trust and continuity above zero");
    jclose(&b, ']');
    jprintf(&b, "\"turnLimit\":%d,", f.m->turns);
    jpair(&b, "difficulty", DIFFICULTY[(int)f.m->diff]);
    jprintf(&b, "\"actionPoints\":%d,", f.m->ap);
    jclose(&b, '}');
    return jfinish(&b);
}

char *zdc_chapter1_briefing(void) { return zdc_mission_briefing("CH01_SILENT_WARD"); }

/* The stored wallet and daily record; with no path they live in memory only. */
static int wallet, streak;
static long lastDay = -1;
static char *path;

static void save(void)
{
    FILE *f;
    if (!path || !(f = fopen(path, "w"))) return;
    fprintf(f, "{\"credits\":%d,\"lastDaily\":%ld,\"streak\":%d}\n", wallet, lastDay, streak);
    fclose(f);
}

void zdc_set_storage_path(const char *p)
{
    char t[256] = "", *s;
    FILE *f;
    free(path);
    path = p ? strdup(p) : NULL;
    if (!path) return;
    if ((f = fopen(path, "r"))) {
        t[fread(t, 1, sizeof t - 1, f)] = 0;
        fclose(f);
    }
    wallet = (s = strstr(t, "\"credits\":")) ? atoi(s + 10) : 0;
    lastDay = (s = strstr(t, "\"lastDaily\":")) ? atol(s + 12) : -1;
    streak = (s = strstr(t, "\"streak\":")) ? atoi(s + 9) : 0;
}

/* The streak reads 0 once a whole day passed without a daily. */
static int streakNow(void)
{
    long d = today();
    return lastDay == d || lastDay == d - 1 ? streak : 0;
}

char *zdc_daily(void)
{
    Buf b = {0};
    Info f;
    find("daily", &f);
    jprintf(&b, "{\"id\":\"daily\",\"name\":");
    jquote(&b, f.name);
    jprintf(&b, "\"hasPlayedToday\":%s,\"streak\":%d,\"secondsUntilNext\":%d}",
      JBOOL(lastDay == today()), streakNow(), (int)(86400 - time(NULL) % 86400));
    return jfinish(&b);
}

/* Sessions. Node status is what the player sees; fh marks the intruder's hidden footholds. */
enum { NORMAL, SUSP, COMP, PATCHED, RESTORED };
static const char *STATUSES[] = {"normal", "suspicious", "compromised", "patched", "restored"};
enum { K_ISO, K_DORM, K_ESC, K_BLOCK, K_HONEY, K_MOVE, K_IND, K_PERS, K_DEST, K_EXF, K_PHASE };
static const char *KIND[] = {"isolation", "dormant", "honeypotEscaped", "blocked", "honeypotEntered",
                             "move", "indicator", "persistence", "destructive", "exfiltration", "phase"};

typedef struct { int st, hp, su, hpot, fh, ever, conf, ni, ind[2]; } Node;
typedef struct { char text[100]; int esc, kind; } Event;
typedef struct {
    int turn, ap, trust, cont, evp, phase, surges, bonus, over, fail, intel, trapped, pos, tgt;
    int credits, nev, iso[16], mon[16];
    const char *err;
    uint64_t rng;
    Node n[9];
    Event ev[24];
} Game;
typedef struct { Info f; int nn, nr, daily, quiet, nu; Game g, undo[16]; } Session;

static Session **ses;
static int nses;

static uint64_t rnd(Game *g)
{
    uint64_t z = (g->rng += 0x9E3779B97F4A7C15ULL);
    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
    return z ^ (z >> 31);
}

static void ends(Session *s, int i, int *p, int *q)
{
    *p = s->f.m->routes[2 * i] - '0';
    *q = s->f.m->routes[2 * i + 1] - '0';
}

static void rid(Session *s, int i, char *id)
{
    int p, q;
    ends(s, i, &p, &q);
    sprintf(id, "%s-%s", s->f.m->n[p].id, s->f.m->n[q].id);
}

static void ev(Game *g, int esc, int kind, const char *f, ...)
{
    va_list a;
    Event *e;
    if (g->nev == 24) return;
    e = &g->ev[g->nev++];
    e->esc = esc;
    e->kind = kind;
    va_start(a, f);
    vsnprintf(e->text, sizeof e->text, f, a);
    va_end(a);
}

static Session *make(const char *id, int64_t seed)
{
    Session *s;
    Info f;
    int i;
    if (!find(id, &f) || !(s = calloc(1, sizeof *s))) return NULL;
    s->f = f;
    s->daily = !strcmp(f.id, "daily");
    while (f.m->n[s->nn].id) s->nn++;
    s->nr = strlen(f.m->routes) / 2;
    s->g.turn = 1;
    s->g.ap = f.m->ap;
    s->g.trust = s->g.cont = 100;
    s->g.surges = 1;
    s->g.rng = (uint64_t)seed;
    for (i = 0; i < s->nn; i++) s->g.n[i].hp = 100;
    s->g.n[0].fh = 1;
    return s;
}

static int evl(Game *g) { return g->evp >= 3 ? 2 : g->evp > 0; }

static int score(Session *s, int *prot)
{
    Game *g = &s->g;
    int i, sc = g->trust + g->cont + 25 * evl(g) + g->bonus;
    for (*prot = 0, i = 1; i < s->nn; i++) {
        *prot += !g->n[i].ever;
        sc += 10 * !g->n[i].ever - 15 * g->n[i].fh;
    }
    return sc < 0 ? 0 : sc;
}

/* Ends the mission; the report's quiet runs touch neither the wallet nor the daily record. */
static void finish(Session *s, int fail)
{
    Game *g = &s->g;
    long d = today();
    int p;
    g->over = 1;
    g->fail = fail;
    g->intel = 0;
    if (s->quiet) return;
    if (!fail) wallet += score(s, &p) / 25;
    if (s->daily) {
        streak = lastDay == d - 1 ? streak + 1 : lastDay == d ? streak : 1;
        lastDay = d;
    }
    save();
}

static void resolve(Session *s)
{
    Game *g = &s->g;
    const NodeDef *d = s->f.m->n;
    Node *n;
    int t = s->f.m->target, nn = s->nn, i, k, p, q, best = 99, nc = 0, cand[32][2], dist[9];

    g->nev = 0;
    for (k = i = 0; i < s->nr; i++) k += g->iso[i];
    if (k) {
        g->cont -= 3 * k;
        ev(g, 0, K_ISO, "Isolated links cost %d continuity.", 3 * k);
    }
    if (g->trapped) {
        g->trapped = 0;
        ev(g, 0, K_ESC, "The intruder slipped out of the honeypot.");
    } else if (rnd(g) % 100 < 20) {
        ev(g, 0, K_DORM, "The intruder lay low this turn.");
    } else {
        /* Hops from the target over open routes, then the open steps out of the footholds that
         * come closest; ties go to the generator. */
        for (i = 0; i < nn; i++) dist[i] = i == t ? 0 : 99;
        for (k = 0; k < nn; k++)
            for (i = 0; i < s->nr; i++) {
                ends(s, i, &p, &q);
                if (g->iso[i]) continue;
                if (dist[q] + 1 < dist[p]) dist[p] = dist[q] + 1;
                if (dist[p] + 1 < dist[q]) dist[q] = dist[p] + 1;
            }
        for (i = 0; i < s->nr; i++) {
            ends(s, i, &p, &q);
            if (g->iso[i] || g->n[p].fh == g->n[q].fh) continue;
            if (g->n[q].fh) q = p;
            if (dist[q] < best) best = dist[q], nc = 0;
            if (dist[q] == best) cand[nc][0] = q, cand[nc++][1] = i;
        }
        if (!nc) {
            ev(g, 0, K_BLOCK, "The intruder found no open route.");
        } else {
            k = rnd(g) % nc;
            q = cand[k][0];
            n = &g->n[q];
            if (n->hpot) {
                n->hpot = 0;
                n->su = 100;
                g->trapped = 1;
                g->evp++;
                ev(g, 0, K_HONEY, "The intruder took the bait on %s.", d[q].name);
            } else if (n->st == PATCHED && rnd(g) % 100 < 60) {
                ev(g, 0, K_BLOCK, "The patch on %s turned the intruder away.", d[q].name);
            } else {
                n->fh = n->ever = 1;
                n->su += 40;
                g->pos = q;
                if (q == t) {
                    g->tgt = 1;
                    ev(g, 1, K_MOVE, "The intruder reached %s.", d[q].name);
                } else ev(g, 0, K_MOVE, "The intruder moved deeper into the network.");
                if (g->mon[cand[k][1]]) {
                    n->su = 100;
                    ev(g, 0, K_IND, "Intruder traffic crossed a traced link into %s.", d[q].name);
                }
            }
        }
    }
    for (k = 0, i = 1; i < nn; i++) k += g->n[i].fh;
    if (k) ev(g, 0, K_PERS, "Hidden activity cost %d trust.", 2 * k);
    for (i = 1; i < nn; i++) {
        n = &g->n[i];
        if (!n->fh) continue;
        n->su += 10;
        g->trust -= 2;
        if (n->hp > 0 && (n->hp -= 10) <= 0) {
            n->hp = 0;
            g->trust -= 15;
            ev(g, 1, K_DEST, "%s was wiped.", d[i].name);
        }
    }
    if (g->n[t].fh) {
        g->trust -= 20;
        ev(g, 1, K_EXF, "Data is leaving %s.", d[t].name);
    }
    for (i = 0; i < nn; i++) {
        n = &g->n[i];
        if (n->su > 100) n->su = 100;
        if (n->su >= 50 && (n->st == NORMAL || n->st >= PATCHED)) {
            n->st = SUSP;
            ev(g, 0, K_IND, "%s shows signs of compromise.", d[i].name);
        }
    }
    p = g->n[t].fh ? 3 : k > 1 ? 2 : k;
    if (p != g->phase) {
        g->phase = p;
        ev(g, p == 3, K_PHASE, "The attack is now in its %s phase.", PHASES[p]);
    }
    if (g->trust < 0) g->trust = 0;
    if (g->cont < 0) g->cont = 0;
    s->nu = 0;
    if (!g->trust || !g->cont) finish(s, 1);
    else if (g->turn >= s->f.m->turns) finish(s, 0);
    else {
        g->turn++;
        g->ap = s->f.m->ap;
        g->intel = 0;
    }
}

/* Reads one JSON string into o (63 bytes kept); \u escapes past ASCII read as '?'. */
static const char *jstr(const char *p, char *o)
{
    static const char ESC[] = "\"\\/bfnrtu", VAL[] = "\"\\/\b\f\n\r\tu";
    const char *e;
    int n = 0, c, k;
    if (*p++ != '"') return NULL;
    while ((c = (unsigned char)*p++) != '"') {
        if (c < 0x20) return NULL;
        if (c == '\\') {
            if (!*p || !(e = strchr(ESC, *p++))) return NULL;
            c = VAL[e - ESC];
            if (c == 'u') {
                for (c = k = 0; k < 4; k++, p++) {
                    if (!isxdigit((unsigned char)*p)) return NULL;
                    c = c * 16 + (isdigit((unsigned char)*p) ? *p - '0' : (*p | 32) - 'a' + 10);
                }
                if (c > 0x7f || !c) c = '?';
            }
        }
        if (n < 63) o[n++] = c;
    }
    o[n] = 0;
    return p;
}

/* A command is a flat JSON object of strings; type, node and route are kept. */
static int parse(const char *p, char o[3][64])
{
    static const char *KEY[] = {"type", "node", "route"};
    char k[64], v[64];
    int i;
#define WS while (isspace((unsigned char)*p)) p++
    WS;
    if (*p++ != '{') return 0;
    WS;
    if (*p == '}') p++;
    else for (;;) {
        if (!(p = jstr(p, k))) return 0;
        WS;
        if (*p++ != ':') return 0;
        WS;
        if (!(p = jstr(p, v))) return 0;
        WS;
        for (i = 0; i < 3; i++) if (!strcmp(k, KEY[i])) strcpy(o[i], v);
        if (*p == '}') {
            p++;
            break;
        }
        if (*p++ != ',') return 0;
        WS;
    }
    WS;
    return !*p;
}

enum { SCAN, TRACE, PATCH, HONEY, RESTORE, ISOLATE, RELINK, SURGE, INTEL, UNDO, ENDTURN, NCMD };
static const char *CMD[] = {"scan", "trace", "patch", "honeypot", "restore", "isolate",
                            "restoreLink", "surge", "intel", "undo", "endTurn"};
static const int COST[] = {1, 1, 2, 2, 2, 1, 1, 0, 0, 0, 0};

/* Applies one command; a refusal returns its reason and changes nothing. */
static const char *apply(Session *s, const char *cmd)
{
    char a[3][64] = {"", "", ""}, id[64];
    Game *g = &s->g;
    Node *n = NULL;
    int c, i, x = 0, p, q;

    if (!cmd || !parse(cmd, a)) return "That command is not valid JSON.";
    for (c = 0; c < NCMD && strcmp(a[0], CMD[c]); c++);
    if (c == NCMD) return "Unknown command.";
    if (g->over) return "The mission is over.";
    if (c == UNDO) {
        if (!s->nu) return "Nothing to undo.";
        *g = s->undo[--s->nu];
        g->err = NULL;
        if (wallet != g->credits) wallet = g->credits, save();
        return NULL;
    }
    if (c == ENDTURN) {
        g->err = NULL;
        resolve(s);
        return NULL;
    }
    if (c < ISOLATE) {
        for (x = 0; x < s->nn && strcmp(a[1], s->f.m->n[x].id); x++);
        if (x == s->nn) return "Unknown node.";
        if (!x) return "The entry node is outside the network.";
        n = &g->n[x];
    } else if (c < SURGE) {
        for (x = 0; x < s->nr; x++) {
            rid(s, x, id);
            if (!strcmp(id, a[2])) break;
        }
        if (x == s->nr) return "Unknown route.";
    }
    if (g->ap < COST[c]) return "Not enough action points.";
    if (c == PATCH && n->st == PATCHED) return "That node is already patched.";
    if (c == HONEY && n->st == COMP) return "No honeypot on a confirmed compromise.";
    if (c == HONEY && n->hpot) return "That node already holds a honeypot.";
    if (c == ISOLATE && g->iso[x]) return "That route is already isolated.";
    if (c == RELINK && !g->iso[x]) return "That route is not isolated.";
    if (c == SURGE && !g->surges) return "No surge left.";
    if ((c == SURGE && wallet < 3) || (c == INTEL && wallet < 2)) return "Not enough credits.";

    g->err = NULL;
    g->credits = wallet;
    if (s->nu == 16) memmove(s->undo, s->undo + 1, 15 * sizeof *s->undo), s->nu--;
    s->undo[s->nu++] = *g;
    g->ap -= COST[c];
    switch (c) {
    case SCAN:
        if (!n->fh) {
            n->su = 0;
            if (n->st == SUSP) n->st = NORMAL;
            break;
        }
        n->st = COMP;
        n->su = 100;
        if (!n->conf) n->conf = 1, g->evp++;
        if (!n->ni) {
            n->ind[0] = rnd(g) % 5;
            n->ind[1] = (n->ind[0] + 1 + rnd(g) % 4) % 5;
            n->ni = 1 + rnd(g) % 2;
        }
        break;
    case TRACE:
        for (i = 0; i < s->nr; i++) {
            ends(s, i, &p, &q);
            if (p == x || q == x) g->mon[i] = 1;
        }
        break;
    case PATCH:
        n->st = PATCHED;
        break;
    case HONEY:
        n->hpot = 1;
        break;
    case RESTORE:
        /* A restored system is clean: its suspicion and indicators go with the intruder. */
        n->hp = 100;
        n->st = RESTORED;
        n->su = n->ni = 0;
        g->cont -= 5;
        if (n->fh) {
            n->fh = 0;
            g->bonus += 10;
            if (g->pos == x)
                for (g->pos = 0, i = 1; i < s->nn; i++) if (g->n[i].fh) g->pos = i;
        }
        break;
    case ISOLATE:
    case RELINK:
        g->iso[x] = c == ISOLATE;
        break;
    case SURGE:
        wallet -= 3;
        g->ap += 2;
        g->surges--;
        save();
        break;
    case INTEL:
        wallet -= 2;
        g->intel = 1;
        save();
        break;
    }
    if (g->cont <= 0) {
        g->cont = 0;
        finish(s, 1);
    }
    return NULL;
}

static void risk(Buf *b, const char *label, int v)
{
    jprintf(b, "{");
    jpair(b, "label", label);
    jpair(b, "status", v > 50 ? "ok" : v > 25 ? "atRisk" : "critical");
    jprintf(b, "\"detail\":");
    jquotef(b, "%d/100", v);
    jclose(b, '}');
}

static const char *HINT[4][3] = {
    {"high", "Restore %s", "%s is confirmed compromised; restoring it evicts the intruder."},
    {"medium", "Scan %s", "%s shows signs of compromise; a scan confirms or clears it."},
    {"medium", "Patch %s", "%s is the crown jewel; a patch can turn the intruder away."},
    {"low", "Trace the links around %s", "Traced links reveal the intruder's way toward %s."}};

/* The state as the player sees it; the report leaves credits out. */
static char *state(Session *s, int credits)
{
    Buf b = {0};
    Game *g = &s->g;
    const Mission *m = s->f.m;
    const NodeDef *d = m->n;
    int i, c, p, q, t = m->target, sc, prot, h;

    jprintf(&b, "{");
    jpair(&b, "missionID", s->f.id);
    jpair(&b, "name", s->f.name);
    jpair(&b, "goal", m->goal);
    jpair(&b, "situationReport", m->report);
    jprintf(&b, "\"turn\":%d,\"turnLimit\":%d,", g->turn, m->turns);
    jpair(&b, "phase", PHASES[g->phase]);
    jprintf(&b, "\"actionPoints\":%d,\"trust\":%d,\"continuity\":%d,", g->ap, g->trust, g->cont);
    jpair(&b, "evidence", EVIDENCE[evl(g)]);
    jprintf(&b, "\"canUndo\":%s,", JBOOL(s->nu && !g->over));
    if (credits) jprintf(&b, "\"credits\":%d,", wallet);
    jprintf(&b, "\"surgeCost\":3,\"intelCost\":2,\"surgesRemaining\":%d,\"recoveryBonus\":%d,",
      g->surges, g->bonus);
    jprintf(&b, "\"daily\":%s,\"dailyStreak\":%d,\"nodes\":[", JBOOL(s->daily),
      s->daily ? streakNow() : 0);
    for (i = 0; i < s->nn; i++) {
        Node *n = &g->n[i];
        jprintf(&b, "{");
        jpair(&b, "id", d[i].id);
        jpair(&b, "name", d[i].name);
        jpair(&b, "type", TYPE_NAMES[strchr(TYPE_LETTERS, d[i].type) - TYPE_LETTERS]);
        jpair(&b, "status", STATUSES[n->st]);
        jprintf(&b, "\"health\":%d,\"suspicion\":%d,\"honeypot\":%s,\"indicators\":[", n->hp, n->su,
          JBOOL(n->hpot));
        for (c = 0; c < n->ni; c++) jquote(&b, INDICATORS[n->ind[c]]);
        jclose(&b, ']');
        jclose(&b, '}');
    }
    jclose(&b, ']');
    jprintf(&b, "\"routes\":[");
    for (i = 0; i < s->nr; i++) {
        ends(s, i, &p, &q);
        jprintf(&b, "{\"id\":");
        jquotef(&b, "%s-%s", d[p].id, d[q].id);
        jpair(&b, "from", d[p].id);
        jpair(&b, "to", d[q].id);
        jprintf(&b, "\"isolated\":%s,\"monitored\":%s},", JBOOL(g->iso[i]), JBOOL(g->mon[i]));
    }
    jclose(&b, ']');
    jprintf(&b, "\"layout\":{");
    for (i = 0; i < s->nn; i++) jprintf(&b, "\"%s\":[%d,%d],", d[i].id, d[i].x, d[i].y);
    jclose(&b, '}');
    jprintf(&b, "\"lastTurnEvents\":[");
    for (i = 0; i < g->nev; i++) {
        jprintf(&b, "{");
        jpair(&b, "text", g->ev[i].text);
        jprintf(&b, "\"escalation\":%s,", JBOOL(g->ev[i].esc));
        jpair(&b, "kind", KIND[g->ev[i].kind]);
        jclose(&b, '}');
    }
    jclose(&b, ']');
    jprintf(&b, "\"winConditions\":[{\"label\":");
    jquotef(&b, "Keep %s safe", d[t].name);
    jpair(&b, "status", g->tgt ? "lost" : "holding");
    jpair(&b, "detail", g->tgt ? "The intruder reached it" : "Not reached");
    jclose(&b, '}');
    jprintf(&b, "{\"label\":");
    jquotef(&b, "Hold for %d turns", m->turns);
    jpair(&b, "status", g->over && !g->fail ? "met" : "pending");
    jprintf(&b, "\"detail\":");
    jquotef(&b, "Turn %d of %d", g->turn, m->turns);
    jclose(&b, '}');
    jclose(&b, ']');
    jprintf(&b, "\"riskConditions\":[");
    risk(&b, "Trust", g->trust);
    risk(&b, "Continuity", g->cont);
    jclose(&b, ']');
    if (!g->over) {
        for (c = h = 0, i = 1; i < s->nn && !h; i++) if (g->n[i].st == COMP) h = i;
        for (i = 1; i < s->nn && !h; i++) if (g->n[i].st == SUSP) h = i, c = 1;
        if (!h) h = t, c = g->n[t].st == PATCHED ? 3 : 2;
        jprintf(&b, "\"hint\":{");
        jpair(&b, "priority", HINT[c][0]);
        jprintf(&b, "\"headline\":");
        jquotef(&b, HINT[c][1], d[h].name);
        jprintf(&b, "\"detail\":");
        jquotef(&b, HINT[c][2], d[h].name);
        jclose(&b, '}');
    }
    if (g->intel) {
        jprintf(&b, "\"intel\":{");
        jpair(&b, "position", d[g->pos].id);
        jprintf(&b, "\"footholds\":[");
        for (i = 0; i < s->nn; i++) if (g->n[i].fh) jquote(&b, d[i].id);
        jclose(&b, ']');
        jclose(&b, '}');
    }
    for (i = 0; i < g->nev && !g->ev[i].esc; i++);
    if (i < g->nev) jpair(&b, "ariaAlert", g->ev[i].text);
    for (c = i = 0; i < s->nr; i++) c += g->iso[i];
    if (g->cont < 50 && c) jpair(&b, "ariaAdvisory", "Isolated links cost continuity every turn.");
    else if (g->trust < 50) jpair(&b, "ariaAdvisory", "Trust is falling: contain the confirmed compromises.");
    if (g->err) jpair(&b, "error", g->err);
    if (g->over) {
        char s1[160];
        sc = score(s, &prot);
        c = s->nn - 1 - prot;
        jprintf(&b, "\"result\":{");
        jpair(&b, "rating",
          g->fail ? "failure" : sc >= 250 && !g->tgt ? "gold" : sc >= 180 ? "silver" : "bronze");
        jprintf(&b, "\"isFailure\":%s,\"score\":%d,\"trust\":%d,\"continuity\":%d,",
          JBOOL(g->fail), sc, g->trust, g->cont);
        jpair(&b, "evidence", EVIDENCE[evl(g)]);
        jprintf(&b, "\"turnsUsed\":%d,\"nodesCompromised\":[", g->turn);
        for (i = 1; i < s->nn; i++) if (g->n[i].ever) jquote(&b, d[i].id);
        jclose(&b, ']');
        jprintf(&b, "\"nodesProtected\":[");
        for (i = 1; i < s->nn; i++) if (!g->n[i].ever) jquote(&b, d[i].id);
        jclose(&b, ']');
        if (g->fail)
            snprintf(s1, sizeof s1, "The operation collapsed on turn %d when %s ran out.", g->turn,
                     g->trust ? "continuity" : "trust");
        else
            snprintf(s1, sizeof s1, "The network held for all %d turns with trust %d and continuity %d.",
                     g->turn, g->trust, g->cont);
        jprintf(&b, "\"debrief\":");
        jquotef(&b, "%s %s %s, %d system%s fell to the intruder and the evidence is %s.", s1,
          d[t].name, g->tgt ? "was reached" : "stayed safe", c, c == 1 ? "" : "s", EVIDENCE[evl(g)]);
        jprintf(&b, "\"creditsEarned\":%d,", g->fail ? 0 : sc / 25);
        jclose(&b, '}');
    }
    jclose(&b, '}');
    return jfinish(&b);
}

static Session *get(int h) { return h > 0 && h <= nses ? ses[h - 1] : NULL; }

static char *gone(void) { return strdup("{\"error\":\"unknown session\"}"); }

int zdc_session_create(const char *id, long long seed)
{
    Session *s = make(id, seed);
    if (!s) return 0;
    ses = realloc(ses, (nses + 1) * sizeof *ses);
    ses[nses++] = s;
    return nses;
}

char *zdc_session_state(int h) { return get(h) ? state(get(h), 1) : gone(); }

char *zdc_session_command(int h, const char *cmd)
{
    Session *s = get(h);
    const char *e;
    if (!s) return gone();
    if ((e = apply(s, cmd))) s->g.err = e;
    return state(s, 1);
}

/* Handles are never reused, so a closed one stays refused. */
void zdc_session_close(int h)
{
    if (get(h)) {
        free(ses[h - 1]);
        ses[h - 1] = NULL;
    }
}

void zdc_free(void *p) { free(p); }

/* base64url without padding; -1 on a bad character or a dangling sextet. */
static int b64(const char *s, size_t len, unsigned char *o)
{
    static const char A[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    const char *c;
    unsigned v = 0;
    int n = 0, bits = 0;
    for (; len--; s++) {
        if (!*s || !(c = strchr(A, *s))) return -1;
        v = v << 6 | (c - A);
        if ((bits += 6) >= 8) o[n++] = v >> (bits -= 8);
    }
    return bits >= 6 ? -1 : n;
}

static const char *licence(const char *s)
{
    static const char KEY[] = "df89874aa58e57147def1e106957e530e36a4ed27cbf9c5a23c9f9c3aed700b1";
    unsigned char key[32], *buf;
    const char *r = "valid";
    char day[11];
    size_t len;
    time_t now = time(NULL);
    struct tm tm;
    EVP_PKEY *pk;
    EVP_MD_CTX *ctx;
    int n, i, ok;

    if (!s) return "malformed";
    while (isspace((unsigned char)*s)) s++;
    len = strlen(s);
    while (len && isspace((unsigned char)s[len - 1])) len--;
    if (len < 4 || strncmp(s, "ZDC", 3) || !isdigit((unsigned char)s[3])) return "malformed";
    if (s[3] != '1' && s[3] != '2') return "unsupported";
    buf = malloc(len + 4);
    memcpy(buf, s, 4);
    if ((n = b64(s + 4, len - 4, buf + 4)) < 65) {
        free(buf);
        return "malformed";
    }
    /* The signature, the last 64 bytes, covers "ZDCn" and the payload. */
    for (i = 0; i < 32; i++) sscanf(KEY + 2 * i, "%2hhx", &key[i]);
    pk = EVP_PKEY_new_raw_public_key(EVP_PKEY_ED25519, NULL, key, 32);
    ctx = EVP_MD_CTX_new();
    ok = pk && ctx && EVP_DigestVerifyInit(ctx, NULL, NULL, NULL, pk) == 1 &&
         EVP_DigestVerify(ctx, buf + n - 60, 64, buf, n - 60) == 1;
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_free(pk);
    if (!ok) r = "invalidSignature";
    else if (s[3] == '2') {
        for (i = 0; i < 10; i++)
            if (n - 64 < 10 || (i == 4 || i == 7 ? buf[4 + i] != '-' : !isdigit(buf[4 + i]))) r = "malformed";
        strftime(day, sizeof day, "%Y-%m-%d", gmtime_r(&now, &tm));
        if (*r == 'v' && memcmp(buf + 4, day, 10) < 0) r = "expired";
    }
    free(buf);
    return r;
}

char *zdc_license_check(const char *text)
{
    Buf b = {0};
    jprintf(&b, "{\"status\":\"%s\"}", licence(text));
    return jfinish(&b);
}

/* Every mission with seed 42 and endTurn alone, the final states hashed with FNV-1a. */
char *zdc_determinism_report(int withLicence)
{
    uint64_t h = 0xcbf29ce484222325ULL;
    char probe[104] = "ZDC2MjA5OS0xMi0zMQ", *t, *p;
    Buf b = {0};
    Session *s;
    Info f;
    int i;
    for (i = 0; i < NMIS; i++) {
        info(i, &f);
        s = make(f.id, 42);
        s->quiet = 1;
        while (!s->g.over) resolve(s);
        t = state(s, 0);
        for (p = t; *p; p++) h = (h ^ (unsigned char)*p) * 0x100000001b3ULL;
        free(t);
        free(s);
    }
    jprintf(&b, "determinism %016llx missions=%d", (unsigned long long)h, NMIS);
    /* The ZDC2 probe: "2099-12-31" and a zeroed signature, base64url. */
    memset(probe + 18, 'A', 85);
    probe[103] = 0;
    if (withLicence)
        jprintf(&b, "\nlicence probes: %s %s %s", licence(""), licence("ZDC9AAAA"), licence(probe));
    return jfinish(&b);
}
