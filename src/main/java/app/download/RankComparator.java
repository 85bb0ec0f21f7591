package app.download;

import java.util.Comparator;

import quality.QualityLevel;
import media.MediaItem;
import media.MediaType;

public final class RankComparator implements Comparator {
    public final int order;
    public RankComparator(int order) { this.order = order; }
    @Override
    public int compare(Object left, Object right) {
        switch (order) {
            case 0: return Integer.compare(((RankedItem) right).score, ((RankedItem) left).score);
            default: {
                QualityLevel a = QualityLevel.fromType(MediaType.valueOf(((MediaItem) left).typeName()));
                QualityLevel b = QualityLevel.fromType(MediaType.valueOf(((MediaItem) right).typeName()));
                return (a == null ? Integer.MAX_VALUE : a.priority) - (b == null ? Integer.MAX_VALUE : b.priority);
            }
        }
    }
}
