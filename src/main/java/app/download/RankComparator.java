/*
 * Orders items two ways. Order 0 sorts RankedItem by score, highest first. Any other order sorts
 * TagField entries by WAV INFO preferred write order, placing fields with no WAV INFO mapping
 * last.
 */
package app.download;

import java.util.Comparator;

import org.jaudiotagger.audio.wav.chunk.WavInfoIdentifier;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.FieldKey;

public final class RankComparator implements Comparator {
    public final int order;
    public RankComparator(int order) { this.order = order; }
    @Override
    public int compare(Object left, Object right) {
        switch (order) {
            case 0: return Integer.compare(((RankedItem) right).score, ((RankedItem) left).score);
            default: {
                // FieldKey.valueOf throws if a field id is not a FieldKey constant name.
                WavInfoIdentifier a = WavInfoIdentifier.getByFieldKey(FieldKey.valueOf(((TagField) left).getId()));
                WavInfoIdentifier b = WavInfoIdentifier.getByFieldKey(FieldKey.valueOf(((TagField) right).getId()));
                return (a == null ? Integer.MAX_VALUE : a.getPreferredWriteOrder()) - (b == null ? Integer.MAX_VALUE : b.getPreferredWriteOrder());
            }
        }
    }
}
