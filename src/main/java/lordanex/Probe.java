package lordanex;

/**
 * A search result or collision box handed back by MatchScreen's helpers.
 */
final class Probe {

	int x, y, index, distance;
}
