/*
 * IOException that carries a retry delay of at least 3000 ms; a requested 500 becomes 3000.
 */
package app.download;

import java.io.IOException;

public final class RetryLaterException extends IOException {
	public final long delayMs;

    public RetryLaterException(long delayMs) {
        super("Retry later");
        this.delayMs = Math.max(3000L, delayMs);
    }
}
