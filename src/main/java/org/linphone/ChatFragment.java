/*
 * Shows the messages stored for one SIP address, given as the "SipUri" argument, as a list of
 * bubbles, then marks that conversation read through LinphoneActivity, which also refreshes the
 * unread badge. The messages are fetched once when the view is created, so messages stored later
 * only appear when the view is built again.
 */
package org.linphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/** A conversation: the messages exchanged with one contact, marked read when shown. */
public class ChatFragment extends Fragment {
	private List<ChatMessage> messages;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat, container, false);
		// Arguments are set by LinphoneActivity.displayChat; a ChatFragment created without them
		// makes getArguments() return null and this line throw.
		String sipUri = getArguments().getString("SipUri");
		((TextView) view.findViewById(R.id.contactName)).setText(sipUri);

		messages = LinphoneActivity.instance().getChatMessages(sipUri);
		((ListView) view.findViewById(R.id.chatMessageList)).setAdapter(new BaseAdapter() {
			public int getCount() {
				return messages.size();
			}

			public Object getItem(int position) {
				return messages.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when the list offers one, so a bubble layout is inflated
				// only while no recycled row is available.
				View bubble = convertView != null ? convertView : inflater.inflate(R.layout.chat_bubble, parent, false);
				ChatMessage message = messages.get(position);
				((TextView) bubble.findViewById(R.id.message)).setText(message.getMessage());
				((TextView) bubble.findViewById(R.id.time)).setText(message.getTimestamp());
				return bubble;
			}
		});
		// Runs after the list is set up, so opening the conversation counts as reading every
		// message in it.
		LinphoneActivity.instance().markAsRead(sipUri);
		return view;
	}
}
