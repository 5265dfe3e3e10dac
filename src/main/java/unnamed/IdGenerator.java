package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/** Holds a process-wide counter. */
public final class IdGenerator {

	/** Counter starting at zero. */
	public static final AtomicLong counter = new AtomicLong(0L);
}
