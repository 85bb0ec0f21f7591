package app.download;

public final class RankedItem {
    public final int score;
    public final String label;
    public final String detail;
    public RankedItem(int score, String label, String detail) {
        this.score = score;
        this.label = label;
        this.detail = detail;
    }
}
