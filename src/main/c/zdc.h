/*
 * Shared by the engine (zdccore.c) and its content tables (content.c). A mission's nodes end at
 * the first NULL id; node 0 is the entry (type external). Routes are pairs of node index digits.
 * Type letters: e external, g gateway, p endpoint, s server, t storage, o ot, a application,
 * d database, c scada, i integration.
 */
#pragma GCC visibility push(hidden)
typedef struct { const char *id, *name; char type; short x, y; } NodeDef;
typedef struct {
    const char *name, *title, *sector, *summary, *goal, *report, *routes;
    char diff, turns, ap, target;
    NodeDef n[9];
} Mission;
#define NCHAP 15
#define NMIS 17
extern const Mission zdc_tab[NMIS];
#pragma GCC visibility pop
