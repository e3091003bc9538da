package org.linphone.setup;

/**
 * Task that returns a result and may throw.
 */
public interface IGenericRunnable {
	public abstract Object run() throws Exception;
}
