/*
 * Lets one thread block until another signals an event: eventReceived sets a flag under this
 * object's monitor and wakes waiters, while waitUntil loops on that flag. The flag is never
 * cleared, so later waits return at once.
 */
package com.ti.dvt.ccstudioideadapter;

public abstract class AbstractListener {
	private boolean eventReceived = false;

	protected synchronized void eventReceived() {
		this.eventReceived = true;
		notifyAll();
	}

	// A timeout of -1 waits without limit.
	public void waitUntil(long timeout) throws Exception {
		try {
			synchronized (this) {
				// Start time is fixed once, so each retry waits only what is left, e.g. timeout
				// 500 after 200ms waits 300.
				long time = System.currentTimeMillis();
				if (-1 == timeout) {
					while (!this.eventReceived) {
						// Looping rechecks the flag after spurious wake-ups.
						wait();
					}
				} else {
					while (!this.eventReceived
							&& System.currentTimeMillis() < time + timeout) {
						long remaining = timeout
								- (System.currentTimeMillis() - time);
						// wait(0) would block forever, so stop once no time is left
						if (remaining <= 0) {
							break;
						}
						this.wait(remaining);
					}
				}
			}
		} catch (InterruptedException e) {
			throw new Exception("Interrupted by another thread");
		}
		// Reached after a wake-up or an expired deadline; only the flag decides success.
		if (!this.eventReceived)
			throw new Exception("Timed out after " + timeout + "ms");
	}

	public void waitUntil() throws Exception {
		waitUntil(-1);
	}
}
