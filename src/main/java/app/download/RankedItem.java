/*
 * Score, name and artist for one result; RankComparator order 0 sorts these by descending score.
 */
package app.download;

public final class RankedItem {
    public final int score;
    public final String name;
    public final String artist;
    public RankedItem(int score, String name, String artist) {
        this.score = score;
        this.name = name;
        this.artist = artist;
    }
}
