/*
 * Holds one chat message that never changes; equality and hash use only the id, so two messages
 * with the same id but different text count as equal, for example in List.contains or a HashSet.
 */
package org.linphone;

/** One stored chat message. */
public class ChatMessage {
	private final int id;
	private final String message;
	private final boolean incoming;
	private final String timestamp;

	public ChatMessage(int id, String message, boolean incoming, String timestamp) {
		this.id = id;
		this.message = message;
		this.incoming = incoming;
		this.timestamp = timestamp;
	}

	public String getMessage() {
		return message;
	}

	public boolean isIncoming() {
		return incoming;
	}

	/** The time as "dd/MM/yyyy HH:mm". */
	public String getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ChatMessage && ((ChatMessage) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
