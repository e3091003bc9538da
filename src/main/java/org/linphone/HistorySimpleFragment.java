/*
 * Shows call logs and chat conversations together in one ListView, with three tabs whose choice is
 * held in adapterType: all entries (3), calls only (1) and chats only (2). Call logs come from the
 * core, while conversations and drafts come from the hosting activity. reloadAdapter merges them
 * into the shared object list, sorted newest first, and both AllHistoryAdapter and the row click
 * listener index that list by position. Tab switches, edit-mode toggles and deletions each install
 * a new adapter rather than notifying the existing one. Tapping a call row runs registration and
 * network checks before dialing; tapping a chat row opens the conversation named by the SIP URI
 * that the adapters store as the row view's tag.
 */
package org.linphone;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallLog.CallStatus;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreFactoryImpl;
import org.linphone.setup.InternetUtil;
import org.linphone.ui.AddressAware;
import org.linphone.ui.AddressText;

/**
 * Implements OnClickListener for the edit and ok buttons. Implements AddressAware so that
 * setAddressWidget can receive the AddressText used when a call over mobile data needs
 * confirmation.
 */
public class HistorySimpleFragment extends Fragment implements OnClickListener, AddressAware {
	
	/**
	 * When true, the adapter constructors decode only the missed-call icon and skip the outgoing
	 * and incoming ones; onCreateView sets it to false.
	 */
	private boolean onlyDisplayMissedCalls;
	private ListView timelineList;
	/**
	 * Call logs as last read from the core. CallHistoryAdapter and the calls-tab click branch both
	 * index this list directly, so it must match what that adapter shows.
	 */
	private List<LinphoneCallLog> mLogs;
	private LayoutInflater mInflater;
	/**
	 * SIP URIs of conversations and of drafts. Every time mConversations is loaded, the drafts are
	 * removed from it, so no contact appears in both lists.
	 */
	private List<String> mConversations,mDrafts;
	/**
	 * Bound to the looper of the thread that constructs the fragment; refresh posts its list
	 * reload through it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Selected tab: 1 is calls, 2 is chats, 3 is all. It drives the row click listener, the
	 * adapter rebuild in onClick and the choice made in deleteNow.
	 */
	private int adapterType = 3 ;
	private RelativeLayout tAll,tCalls, tMessages,edit,ok;
	/**
	 * Mixed list for the all tab. It holds LinphoneCallLog entries plus one List<ChatMessage> per
	 * conversation or draft, and reloadAdapter builds and sorts it.
	 */
	private List<Object>object;
	/**
	 * Toggled by onClick. The adapters read it while binding rows to decide whether each delete
	 * icon is shown.
	 */
	private boolean isEditMode;
	/**
	 * Receives the callee URI just before the mobile-data confirmation dialog is shown; it is set
	 * only through setAddressWidget.
	 */
	private AddressText mAddress;
	
	/**
	 * Used both as the preferences file name and as the key of the boolean read from that file.
	 */
	private String enable3G="ENABLE_3G";
	SharedPreferences prefs;
	
	/**
	 * Value of that preference, read in onCreateView. When true, a tap on mobile data leads to a
	 * confirmation dialog that carries the call address instead of a plain refusal.
	 */
	boolean stat=false;
	/**
	 * Today's date as dd/MM/yyyy, fixed when the view is created. parseDate compares row dates
	 * against it to choose between showing the time or the date.
	 */
	String formattedDate="";
	Calendar curdate;
	SimpleDateFormat dfnow;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The preference is read only here, so a change made elsewhere takes effect the next time
		// the view is created.
		prefs = getActivity().getSharedPreferences(enable3G, Context.MODE_PRIVATE);
		stat = prefs.getBoolean(enable3G, false);
		
		curdate = Calendar.getInstance();
		dfnow = new SimpleDateFormat("dd/MM/yyyy");
		formattedDate = dfnow.format(curdate.getTime());
		
		mInflater = inflater;
		
		View view = inflater.inflate(R.layout.timeline_simple, container, false);
		
		timelineList = (ListView) view.findViewById(R.id.timelineList);
		timelineList.setOnItemClickListener(new OnItemClickListener() {

			// Inside this method, view is the tapped row, whose tag the adapters set to a SIP URI.
			// It shadows the fragment root view of the same name used by the tab listeners below.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The connection type is checked on every tap, even for chat rows. Only the
				// results mobile and notconnect are tested below; any other result is treated as a
				// usable connection.
				String inetStat = InternetUtil.checkNow(getActivity());
				
				// In edit mode a row tap does nothing, and only the delete icons act.
				if(!isEditMode) {
					
					if (LinphoneActivity.isInstanciated()) {
						
						switch (adapterType) {
						
						case 1:
							// The position maps straight into mLogs because the calls tab shows
							// mLogs in the same order.
							LinphoneCallLog log = mLogs.get(position);
							LinphoneAddress address;
							// The other party is the caller for incoming calls and the callee for
							// outgoing ones.
							if (log.getDirection() == CallDirection.Incoming) {
								address = log.getFrom();
							} else {
								address = log.getTo();
							}
							// By Java operator precedence this reads as (state neither failed nor
							// cleared) or (a default proxy exists and is registered); either
							// condition is enough to go on.
							if (LinphoneService.regState!=RegistrationState.RegistrationFailed && LinphoneService.regState!=RegistrationState.RegistrationCleared
									|| LinphoneManager.getLc().getDefaultProxyConfig()!=null && LinphoneManager.getLc().getDefaultProxyConfig().isRegistered()){
								// Usernames with this prefix are refused outright on mobile data
								// with a blocking alert. On any other connection result they dial
								// directly, without the notconnect check.
								if(LinphoneActivity.instance().getUsername().startsWith("44")){
									if (inetStat.equals("mobile")) {
										LinphoneActivity.instance().showAlertDialog(getActivity().getString(R.string.alert), getActivity().getString(R.string.alert_block), "Ok",false, null);				
									} else {
										LinphoneActivity.instance().setAddresGoToDialerAndCall(address.asStringUriOnly(), address.getDisplayName(), null);}
								}
								else {
									if (inetStat.equals("mobile")) {
										// With the 3G preference on, the URI is written to
										// mAddress and that widget is passed to the confirmation
										// dialog. With the preference off, showAlertDialogInet is
										// shown and nothing is dialed here.
										if (stat==true) { mAddress.setText(address.asStringUriOnly()); LinphoneActivity.instance().showAlertDialog(getActivity().getString(R.string.alert),getActivity().getString(R.string.incur_data), "Call",false, mAddress);
										} else {LinphoneActivity.instance().showAlertDialogInet(getActivity().getString(R.string.connection), getActivity().getString(R.string.no_wifi), "Cancel");}	
									} else if (inetStat.equals("notconnect")) {
										LinphoneActivity.instance().showAlertDialog(getActivity().getString(R.string.no_network), getActivity().getString(R.string.check_net), "Ok", false, null);
									} else { 
										LinphoneActivity.instance().setAddresGoToDialerAndCall(address.asStringUriOnly(), address.getDisplayName(), null);
									}
								}
							} else{
								// Neither registration test passed, so an alert is shown and no
								// call is placed.
								LinphoneActivity.instance().showAlertDialog(getActivity().getString(R.string.no_network), getActivity().getString(R.string.alert_sip), "Ok",false, null);				
							}
							break;
						case 2:
							// Chats-tab rows carry their contact URI as the tag, which
							// ChatListAdapter.getView sets.
							String sipUri = (String) view.getTag();
							LinphoneActivity.instance().displayChat(sipUri,false);
							break;
						case 3:
							// On the all tab, a message-list entry opens its chat. A call-log
							// entry repeats the calls-tab checks above, using the entry at the
							// same position in object.
							if(object.get(position) instanceof List) {
								String sipUri2 = (String) view.getTag();

								LinphoneActivity.instance().displayChat(sipUri2,false);
							}else {
								LinphoneCallLog log2 = (LinphoneCallLog) object.get(position);
								LinphoneAddress address2;
								if (log2.getDirection() == CallDirection.Incoming) {
									address2 = log2.getFrom();
								} else {
									address2 = log2.getTo();
								}
								if (LinphoneService.regState!=RegistrationState.RegistrationFailed && LinphoneService.regState!=RegistrationState.RegistrationCleared
										|| LinphoneManager.getLc().getDefaultProxyConfig()!=null && LinphoneManager.getLc().getDefaultProxyConfig().isRegistered()){
									if(LinphoneActivity.instance().getUsername().startsWith("44")){
										if (inetStat.equals("mobile")) {
											LinphoneActivity.instance().showAlertDialog(getActivity().getString(R.string.alert), getActivity().getString(R.string.alert_block), "Ok",false, null);				
										} else {
											LinphoneActivity.instance().setAddresGoToDialerAndCall(address2.asStringUriOnly(), address2.getDisplayName(), null);}
									}
									else {
										if (inetStat.equals("mobile")) {
											if (stat==true) { mAddress.setText(address2.asStringUriOnly()); LinphoneActivity.instance().showAlertDialog(getActivity().getString(R.string.alert),getActivity().getString(R.string.incur_data), "Call",false, mAddress);
											} else {LinphoneActivity.instance().showAlertDialogInet(getActivity().getString(R.string.connection), getActivity().getString(R.string.no_wifi), "Cancel");}	
										} else if (inetStat.equals("notconnect")) {
											LinphoneActivity.instance().showAlertDialog(getActivity().getString(R.string.no_network), getActivity().getString(R.string.check_net), "Ok", false, null);
										} else { 
											LinphoneActivity.instance().setAddresGoToDialerAndCall(address2.asStringUriOnly(), address2.getDisplayName(), null);
										}
									}
								} else{
									LinphoneActivity.instance().showAlertDialog(getActivity().getString(R.string.no_network), getActivity().getString(R.string.alert_sip), "Ok",false, null);				
								}

							}
							break;
						}
					}
			        
				}
			}
		});
		
		onlyDisplayMissedCalls = false;
		
		edit = (RelativeLayout) view.findViewById(R.id.edit);
		edit.setOnClickListener(this);
		
		ok = (RelativeLayout) view.findViewById(R.id.ok);
		ok.setOnClickListener(this);

		// Drafts are removed from the conversations so that ChatListAdapter and reloadAdapter can
		// list the two parts back to back without duplicates.
		mConversations = LinphoneActivity.instance().getChatList();
		mDrafts = LinphoneActivity.instance().getDraftChatList();
		mConversations.removeAll(mDrafts);
		
		tAll = (RelativeLayout) view.findViewById(R.id.textAll);
		((TextView) tAll.getChildAt(0)).setTextColor(Color.parseColor("#faaa00"));
		// Selecting All rebuilds object before attaching the adapter, so the list reflects the
		// current logs and chat lists. tCalls and tMessages are assigned further down; that works
		// because clicks only arrive after onCreateView returns.
		tAll.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				adapterType = 3;
				((TextView) tAll.getChildAt(0)).setTextColor(Color.parseColor("#faaa00"));
				view.findViewById(R.id.message_indicator).setVisibility(View.GONE);
				view.findViewById(R.id.call_indicator).setVisibility(View.GONE);
				view.findViewById(R.id.all_indicator).setVisibility(View.VISIBLE);
				tCalls.setSelected(false);
				tMessages.setSelected(false);
				reloadAdapter();
				timelineList.setAdapter(new AllHistoryAdapter());
			}
		});
		
		tCalls = (RelativeLayout) view.findViewById(R.id.timeline_calls);
		// The calls tab reuses mLogs as last loaded rather than re-reading the core.
		tCalls.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				adapterType = 1;
				((TextView) tAll.getChildAt(0)).setTextColor(Color.parseColor("#FFFFFF"));
				view.findViewById(R.id.message_indicator).setVisibility(View.GONE);
				view.findViewById(R.id.call_indicator).setVisibility(View.VISIBLE);
				view.findViewById(R.id.all_indicator).setVisibility(View.GONE);
				tCalls.setSelected(true);
				tMessages.setSelected(false);
				timelineList.setAdapter(new CallHistoryAdapter());
			}
		});
		
		tMessages = (RelativeLayout) view.findViewById(R.id.timeline_messages);
		// The chats tab shows drafts and then conversations, taken from the current lists.
		tMessages.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				adapterType = 2;
				((TextView) tAll.getChildAt(0)).setTextColor(Color.parseColor("#FFFFFF"));
				view.findViewById(R.id.message_indicator).setVisibility(View.VISIBLE);
				view.findViewById(R.id.call_indicator).setVisibility(View.GONE);
				view.findViewById(R.id.all_indicator).setVisibility(View.GONE);
				tCalls.setSelected(false);
				tMessages.setSelected(true);
				timelineList.setAdapter(new ChatListAdapter());
			}
		});

		return view;
	}
	
	/**
	 * The reload runs later, when the handler's looper processes the posted message, not inline.
	 * Code running right after refresh still sees the old lists.
	 */
	public void refresh(){
		mHandler.post(new Runnable() {
			public void run() {
				mConversations = LinphoneActivity.instance().getChatList();
				mDrafts = LinphoneActivity.instance().getDraftChatList();
				mConversations.removeAll(mDrafts);
			}
		});
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onResume() {
		super.onResume();

		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.HISTORY);
		}
		
		// Resuming always returns to the all tab. reloadAdapter runs before the posted refresh, so
		// this build uses the lists as they stood; the refreshed lists serve later rebuilds.
		adapterType = 3;
		reloadAdapter();
		timelineList.setAdapter(new AllHistoryAdapter());

		refresh();
	}
	
	/**
	 * Builds object as call logs first, then one message list per conversation, then one per
	 * draft, and sorts the whole list newest first.
	 */
	private void reloadAdapter() {
		// Arrays.asList gives a fixed-size view of the array, so mLogs is never added to or
		// removed from. Deletions go through the core, which is then read again.
		mLogs = Arrays.asList(LinphoneManager.getLc().getCallLogs());
		object = new ArrayList<Object>();
		object.addAll(mLogs);
		// The contact lookup result is not kept here; only the message list is added. The all-tab
		// rows later find the owning contact again by matching messages.
		for (int i=0; i < mConversations.size(); i++){
			String contactConversation = mConversations.get(i);
			LinphoneAddress address = LinphoneCoreFactory.instance().createLinphoneAddress(contactConversation);
			LinphoneUtils.findUriPictureOfContactAndSetDisplayName(address, LinphoneActivity.instance().getContentResolver());
			List<ChatMessage> messages = LinphoneActivity.instance().getChatMessages(contactConversation);
			object.add(messages);
		}
		for (int i=0; i < mDrafts.size(); i++){
			String contact =mDrafts.get(i);
			LinphoneAddress address = LinphoneCoreFactory.instance().createLinphoneAddress(contact);
			LinphoneUtils.findUriPictureOfContactAndSetDisplayName(address, LinphoneActivity.instance().getContentResolver());
			List<ChatMessage> messages = LinphoneActivity.instance().getChatMessages(contact);
			object.add(messages);
		}
	    // The comparator compares the rhs key with the lhs key, which gives descending order. Each
	    // key is a dd/MM/yyyy HH:mm string passed through sortable: a call log formats its
	    // timestamp, and a message list uses the timestamp string of its newest message that has
	    // text. Keys have minute precision, so entries in the same minute compare equal. Any
	    // comparison involving an empty or null list falls through to 0.
	    Collections.sort(object, new Comparator<Object>() {
	        @Override
	        public int compare(Object lhs, Object rhs) {
	        	String laststrDate = null;
	        	
	        	Calendar cal = Calendar.getInstance();
	        	SimpleDateFormat sfd = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	        	
	        	if (lhs instanceof LinphoneCallLog) {
	        		cal.setTimeInMillis(((LinphoneCallLog)lhs).getTimestamp());
	        		String strDate = sfd.format(cal.getTime());
	        		if(!(rhs instanceof List)) {
	        			cal.setTimeInMillis(((LinphoneCallLog)rhs).getTimestamp());
	        			laststrDate = sfd.format(cal.getTime());
	        			return sortable(laststrDate).compareToIgnoreCase(sortable(strDate));
	        		} else {
	    				ChatMessage c = null;
	    				String m = "";
	        			String lastDateMessage = "";
	        			List<ChatMessage> messages = (List<ChatMessage>) rhs;
	        			
        				if(messages!=null && messages.size() > 0){
        					c = null;
        					m = "";
        					boolean isIncomingMss =false;
        					// Scans from the end and stops at the newest message whose text is not
        					// null. If no message has text, c ends at the first element.
        					for (int i = messages.size() - 1; i >=0 ; i--) {
        						c = messages.get(i);
        						if(c.getMessage() == null){
        							continue;
        						}
        						else break;
        					}
        					if(c!=null && c.getMessage()!=null) {
        						m = c.getMessage();
        					}
        					isIncomingMss = c.isIncoming();

        					// Message times are strings. A missing one becomes no time, which
        					// sortable returns unchanged because it is shorter than 16 characters.
        					String messageTime = (c!= null && c.getTimestamp()!=null)?c.getTimestamp():"no time";
        					lastDateMessage = messageTime;
        					// This only orders correctly against call dates when the message
        					// timestamp uses the same dd/MM/yyyy HH:mm layout, because sortable
        					// rearranges the string by character position.
        					return sortable(lastDateMessage).compareToIgnoreCase(sortable(strDate));
        				}
	        		}
	        	}
				else {
	            	String m = "";
	            	boolean isIncomingMss = false;
	        		List<ChatMessage> messages = (List<ChatMessage>) lhs;
	    			String lastDateMessage = "";
	        		
	        		if(messages!=null && messages.size() > 0){
	        			m = "";
	        			ChatMessage c = null;
	        			String messageTime = "";
	        			isIncomingMss =false;
	        			for (int i = messages.size() - 1; i >=0 ; i--) {
	        				c = messages.get(i);
	        				if(c.getMessage() == null){
	        					continue;
	        				}
	        				else break;
	        			}
	        			
	        			if(c!=null && c.getMessage()!=null) {
	        				m = c.getMessage();
	        			}
	        			isIncomingMss = c.isIncoming();
	        			messageTime = (c!= null && c.getTimestamp()!=null)?c.getTimestamp():"no time";
	        			lastDateMessage = messageTime;
	        			
	        			// With a message list on the left, it is compared against either a call
	        			// log's formatted time or another list's newest message time, with the
	        			// right-hand key first again.
	        			if (rhs instanceof LinphoneCallLog) {
	                		cal.setTimeInMillis(((LinphoneCallLog)rhs).getTimestamp());
	                		laststrDate = sfd.format(cal.getTime());
	                		return sortable(laststrDate).compareToIgnoreCase(sortable(lastDateMessage));
	        			} else {
	        				messages = (List<ChatMessage>) rhs;
	        				
	        				if(messages!=null && messages.size() > 0){
	        					m = "";
	        					c = null;
	        					messageTime = "";
	        					isIncomingMss =false;
	        					for (int i = messages.size() - 1; i >=0 ; i--) {
	        						c = messages.get(i);
	        						if(c.getMessage() == null){
	        							continue;
	        						}
	        						else break;
	        					}
	        					if(c!=null && c.getMessage()!=null) {
	        						m = c.getMessage();
	        					}
	        					isIncomingMss = c.isIncoming();

	        					messageTime = (c!= null && c.getTimestamp()!=null)?c.getTimestamp():"no time";
	        					laststrDate = messageTime;
	        					return sortable(laststrDate).compareToIgnoreCase(sortable(lastDateMessage));
	        				}
	        			}
	        		}
				}
            	return 0;
	        }
	    });
	}
	
	/**
	 * Lists drafts first and then conversations. It reads the fragment's lists live, so replacing
	 * them while this adapter is attached changes what getCount reports.
	 */
	class ChatListAdapter extends BaseAdapter {

		String contact;
		
		@Override
		public int getCount() {
			// Example: 2 drafts and 3 conversations give 5 rows, and position 3 maps to
			// mConversations index 1.
			return mConversations.size()+mDrafts.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are identified only by position; getView works out the contact itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		public View getView(final int position, View convertView, ViewGroup parent) {	
			// A fresh holder is made on each call. It only gathers view references and the
			// position for the picture task, and it is never stored on the view.
			final ViewHolderList holderMessage = new ViewHolderList();
			holderMessage.position = position;
			View view = null;
			
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(R.layout.timeline_cell, parent, false);
			}

			// Positions below mDrafts.size() are drafts; the rest are conversations offset by the
			// draft count.
			if(position >= mDrafts.size()) {
				contact = mConversations.get(position-mDrafts.size());
			}
			else {
				contact = mDrafts.get(position);
			}
			LinphoneAddress address = LinphoneCoreFactory.instance().createLinphoneAddress(contact);
			LinphoneUtils.findUriPictureOfContactAndSetDisplayName(address, view.getContext().getContentResolver());
																										
			boolean isIncomingMss = false;
			List<ChatMessage> messages = LinphoneActivity.instance().getChatMessages(contact);

			String m = "";
			String messageTime ="";

			// With no messages, the time, text and icon views are not set and keep whatever the
			// recycled view showed.
			if(messages!=null && messages.size() > 0){
				m = "";
				messageTime = "";
				ChatMessage c = null;
				isIncomingMss =false;
				for (int i = messages.size() - 1; i >=0 ; i--) {
					c = messages.get(i);
					if(c.getMessage() == null){
						continue;
					}
					else break;
				}
				if(c!=null && c.getMessage()!=null) {
					m = c.getMessage();
				}
				isIncomingMss = c.isIncoming();
				
				messageTime = (c!= null && c.getTimestamp()!=null)?c.getTimestamp():"no time";

				holderMessage.messageTimeView = (TextView) view.findViewById(R.id.textTime);
				holderMessage.lastMessageView = (TextView) view.findViewById(R.id.lastMessage);
				holderMessage.icon = (ImageView) view.findViewById(R.id.icon);
				
				if(isIncomingMss) {
					holderMessage.icon.setImageResource(R.drawable.chat_incoming);
				}
				else {
					holderMessage.icon.setImageResource(R.drawable.chat_outgoing);
				}
				
				// Shortens the time to HH:mm for today or to dd/MM/yyyy for older days, as
				// parseDate describes.
				messageTime = parseDate(messageTime);
				
				holderMessage.lastMessageView.setText(m);
				holderMessage.messageTimeView.setText(messageTime);
			}
			
			holderMessage.sipUri = (TextView) view.findViewById(R.id.sipUri);
			holderMessage.sipUri.setSelected(true);
			
			holderMessage.contactPicture = (ImageView) view.findViewById(R.id.contactPicture);
			
			final String rowContact = contact; // the field moves on to the next rows before the task runs
			// Loads the contact picture off the UI thread and sets it in onPostExecute. Any
			// exception while reading the image falls back to the default contact drawable.
			new AsyncTask<ViewHolderList, Void, Bitmap>() {
				private ViewHolderList v;
				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					if (v.position == position) {
						v.contactPicture.setImageBitmap(result);
					}
				}
				@Override
				protected Bitmap doInBackground(ViewHolderList... params) {
					v = params[0]; // Only once
					Uri pictureUri = LinphoneUtils.findUriPictureOfContactAndSetDisplayName(LinphoneCoreFactoryImpl.instance().createLinphoneAddress(rowContact), LinphoneActivity.instance().getContentResolver());
					Bitmap bm=null;
			        try 
			        {
			          bm = MediaStore.Images.Media.getBitmap(LinphoneActivity.instance().getContentResolver(), pictureUri);
			        } 
			        catch (Exception e) 
			        {
			            bm = BitmapFactory.decodeResource(LinphoneActivity.instance().getResources(), R.drawable.default_contact);
			        }
			        return bm;
				}
			}.execute(holderMessage);
	        
			// Strips the sip: scheme and the fixed domain suffix to get a bare number for the
			// phone-book lookup, which is used only when the address has no display name.
			// replaceAll treats both as regular expressions, so the dot in the suffix matches any
			// character.
			String addFilter = contact.replaceAll("sip:", "");
			addFilter = addFilter.replaceAll("@voip.example", "");
			holderMessage.sipUri.setText(address.getDisplayName() == null? getContactName(addFilter) : address.getDisplayName());
			holderMessage.delete = (ImageView) view.findViewById(R.id.delete);
			
			// The tag carries the contact URI to the row click listener and to deleteMessageNow2.
			view.setTag(contact);
			final View viewTag = view;
			holderMessage.delete.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					deleteMessageNow2(position, viewTag);
					
				}
			});
						
			// INVISIBLE keeps the icon's space in the layout, unlike the GONE used by the other
			// adapters.
			if(isEditMode) {
				holderMessage.delete.setVisibility(View.VISIBLE);
			}
			else {
				holderMessage.delete.setVisibility(View.INVISIBLE);
			}
			
			return view;
		}
		
		/**
		 * Removes the tagged contact from both the chat list and the drafts, re-reads both lists,
		 * rebuilds object, reattaches a chats adapter and updates the missed-chat count.
		 */
		protected void deleteMessageNow2(int position, View v) {
			String sipUri2 = (String) v.getTag();
			LinphoneActivity.instance().removeFromChatList(sipUri2);
			LinphoneActivity.instance().removeFromDrafts(sipUri2);
			mConversations = LinphoneActivity.instance().getChatList();
			mDrafts = LinphoneActivity.instance().getDraftChatList();
			mConversations.removeAll(mDrafts);
			
			reloadAdapter();
			timelineList.setAdapter(new ChatListAdapter());
			
			LinphoneActivity.instance().updateMissedChatCount();
		}

		/**
		 * Performs the same removal as deleteMessageNow2 but reattaches the all-tab adapter
		 * instead. The delete listener in this adapter calls deleteMessageNow2.
		 */
		protected void deleteMessageNow(int position, View v) {
			String sipUri2 = (String) v.getTag();
			LinphoneActivity.instance().removeFromChatList(sipUri2);
			LinphoneActivity.instance().removeFromDrafts(sipUri2);
			mConversations = LinphoneActivity.instance().getChatList();
			mDrafts = LinphoneActivity.instance().getDraftChatList();
			mConversations.removeAll(mDrafts);
			
			reloadAdapter();
			timelineList.setAdapter(new AllHistoryAdapter());
			
			LinphoneActivity.instance().updateMissedChatCount();
		}
	};
	
	/**
	 * Renders object, the merged and sorted list. Each row is either a chat summary or a call log,
	 * told apart with instanceof.
	 */
	class AllHistoryAdapter extends BaseAdapter {

		private Bitmap missedCall, outgoingCall, incomingCall;
		String contact;

		/**
		 * The status icons are decoded for each new adapter. Every rebuild creates a new adapter,
		 * so they are decoded again each time.
		 */
		public AllHistoryAdapter() {
			
			missedCall = BitmapFactory.decodeResource(getResources(), R.drawable.call_status_misscall);
			if (!onlyDisplayMissedCalls) {
				outgoingCall = BitmapFactory.decodeResource(getResources(), R.drawable.call_status_outgoing);
				incomingCall = BitmapFactory.decodeResource(getResources(), R.drawable.call_status_incoming);
			}
		}

		/**
		 * reloadAdapter must have built object before this adapter is attached; otherwise object
		 * is still null.
		 */
		public int getCount() {
			return object.size();
		}

		public Object getItem(int position) {
			return object.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View view = null;
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(R.layout.timeline_cell, parent, false);
			}
			
			if(object.get(position) instanceof List) {
				final ViewHolderList holderHistory = new ViewHolderList();
				holderHistory.position = position;
				LinphoneAddress address = null;
				List<ChatMessage> messages = (List<ChatMessage>) object.get(position);
				// object holds only message lists, so the owning contact is found by fetching each
				// conversation's messages and checking for a shared message. The last match wins,
				// and drafts are scanned after conversations, so a draft match overrides a
				// conversation match.
				for(int i = 0; i < mConversations.size(); i++){
					String temp = mConversations.get(i);
					LinphoneAddress addr = LinphoneCoreFactory.instance().createLinphoneAddress(temp);
					LinphoneUtils.findUriPictureOfContactAndSetDisplayName(addr, view.getContext().getContentResolver());
																												
					List<ChatMessage> messagesTemp = LinphoneActivity.instance().getChatMessages(temp);
					if(messagesTemp.size() > 0) {
						for(ChatMessage m : messages) {
							if(messagesTemp.contains(m)) {
								contact = temp;
								address = addr;
							}
						}
					}
				}		
				
				
				

				holderHistory.delete = (ImageView) view.findViewById(R.id.delete);
				if(mDrafts.size() > 0) {
					for (int i=0; i<mDrafts.size(); i++){
						String temp = mDrafts.get(i);
						LinphoneAddress addr = LinphoneCoreFactory.instance().createLinphoneAddress(temp);
						LinphoneUtils.findUriPictureOfContactAndSetDisplayName(addr, view.getContext().getContentResolver());
						
						List<ChatMessage> messagesTemp = LinphoneActivity.instance().getChatMessages(temp);
						if(messagesTemp.size() > 0) {
							for(ChatMessage m : messages) {
								if(messagesTemp.contains(m)) {
									contact = temp;
									address = addr;
								}
							}
						}
					}
				}
				
				
				boolean isIncomingMss = false;
				
				String m = "";
				String messageTime ="";
				
				// Same newest-message-with-text selection and incoming or outgoing icon choice as
				// in ChatListAdapter.
				if(messages!=null && messages.size() > 0){
					m = "";
					messageTime = "";
					ChatMessage c = null;
					isIncomingMss =false;
					for (int i = messages.size() - 1; i >=0 ; i--) {
						c = messages.get(i);
						if(c.getMessage() == null){
							continue;
						}
						else break;
					}
					if(c!=null && c.getMessage()!=null) {
						m = c.getMessage();
					}
					isIncomingMss = c.isIncoming();
					
					messageTime = (c!= null && c.getTimestamp()!=null)?c.getTimestamp():"no time";

					holderHistory.messageTimeView = (TextView) view.findViewById(R.id.textTime);
					holderHistory.lastMessageView = (TextView) view.findViewById(R.id.lastMessage);
					holderHistory.icon = (ImageView) view.findViewById(R.id.icon);
					
					if(isIncomingMss) {
						holderHistory.icon.setImageResource(R.drawable.chat_incoming);
					}
					else {
						holderHistory.icon.setImageResource(R.drawable.chat_outgoing);
					}
					
					messageTime = parseDate(messageTime);
					
					holderHistory.lastMessageView.setText(m);
					holderHistory.messageTimeView.setText(messageTime);
				}

				holderHistory.sipUri = (TextView) view.findViewById(R.id.sipUri);
				holderHistory.sipUri.setSelected(true); 

				holderHistory.contactPicture = (ImageView) view.findViewById(R.id.contactPicture);
				final String rowContact = contact; // the field moves on to the next rows before the task runs
				// Same background picture loading as the chats tab, keyed by the contact found
				// above.
				new AsyncTask<ViewHolderList, Void, Bitmap>() {
					private ViewHolderList v;
					@Override
					protected void onPostExecute(Bitmap result) {
						super.onPostExecute(result);
						if (v.position == position) {
							v.contactPicture.setImageBitmap(result);
						}
					}
					@Override
					protected Bitmap doInBackground(ViewHolderList... params) {
						v = params[0]; // Only once
						Uri pictureUri = LinphoneUtils.findUriPictureOfContactAndSetDisplayName(LinphoneCoreFactoryImpl.instance().createLinphoneAddress(rowContact), LinphoneActivity.instance().getContentResolver());
						Bitmap bm=null;
				        try 
				        {
				          bm = MediaStore.Images.Media.getBitmap(LinphoneActivity.instance().getContentResolver(), pictureUri);
				        } 
				        catch (Exception e) 
				        {
				            bm = BitmapFactory.decodeResource(LinphoneActivity.instance().getResources(), R.drawable.default_contact);
				        }
				        return bm;
					}
				}.execute(holderHistory);
		        
				// The tag is set before the name is computed. It serves the row click listener's
				// displayChat and deleteMessageNow.
				view.setTag(contact);
				String addFilter = contact.replaceAll("sip:", "");
				addFilter = addFilter.replaceAll("@voip.example", "");
				holderHistory.sipUri.setText(address.getDisplayName() == null? getContactName(addFilter) : address.getDisplayName());
				
				final View viewTag = view;
				holderHistory.delete.setOnClickListener(new OnClickListener() {
					
					
					public void onClick(View v) {
						deleteMessageNow(position, viewTag);
					}
				});
							
				if(isEditMode) {
					holderHistory.delete.setVisibility(View.VISIBLE);
				}
				else {
					holderHistory.delete.setVisibility(View.GONE);
				}
				
			}else if(object.get(position) instanceof LinphoneCallLog) {
				
				final ViewHolderCallList holdercall = new ViewHolderCallList();
				LinphoneCallLog log = (LinphoneCallLog) object.get(position);
				long timestamp = log.getTimestamp();
				
				holdercall.contactPicture = (ImageView) view.findViewById(R.id.contactPicture);
				holdercall.contact = (TextView) view.findViewById(R.id.sipUri);
				holdercall.contact.setSelected(true);

				holdercall.textDate = (TextView) view.findViewById(R.id.textTime);
				holdercall.delete = (ImageView) view.findViewById(R.id.delete);
				holdercall.callDirection = (ImageView) view.findViewById(R.id.icon);
				holdercall.lastMessageView = (TextView) view.findViewById(R.id.lastMessage);

				// Formats the log's millisecond timestamp in the default time zone, then shortens
				// it with parseDate.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(timestamp);
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				String strDate = sdf.format(cal.getTime());
				strDate = parseDate(strDate);
				holdercall.textDate.setText(strDate);
				
				LinphoneAddress address;
				// Incoming calls show the missed or incoming icon according to their status; every
				// outgoing call shows the outgoing icon.
				if (log.getDirection() == CallDirection.Incoming) {
					address = log.getFrom();
					if (log.getStatus() == CallStatus.Missed) {
						holdercall.callDirection.setImageBitmap(missedCall); 
					} else {
						holdercall.callDirection.setImageBitmap(incomingCall); 
					}
				} else {
					address = log.getTo();
					holdercall.callDirection.setImageBitmap(outgoingCall); 
				}
				String displayName = address.getDisplayName();
				String sipUri = address.asStringUriOnly();
				// Unlike chat rows, the picture for a call row is loaded synchronously while the
				// row is bound.
				Uri pictureUri = LinphoneUtils.findUriPictureOfContactAndSetDisplayName(LinphoneCoreFactoryImpl.instance().createLinphoneAddress(sipUri), getActivity().getContentResolver());
				Bitmap bm=null;
		        try 
		        {
		          bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), pictureUri);
		        } 
		        catch (Exception e) 
		        {
		            bm = BitmapFactory.decodeResource(getResources(), R.drawable.default_contact);
		        }
		        holdercall.contactPicture.setImageBitmap(bm);
				// Reduces the URI to a bare number for getContactName, which falls back to that
				// number when the phone book has no match.
				String newSip = sipUri.replaceAll("sip:", "");
				newSip = newSip.replaceAll("@voip.example", "");
		        
		        holdercall.contact.setText(getContactName(newSip));
		        
		        // Missed calls show the missed-call string, aborted or declined calls show 00:00,
		        // and successful calls show their duration. Other statuses set no text here.
		        if (log.getStatus() == CallStatus.Missed) {
					holdercall.lastMessageView.setText(getString(R.string.miss_call));
				} else if (log.getStatus() == CallStatus.Aborted || log.getStatus() == CallStatus.Declined) {
					holdercall.lastMessageView.setText("00:00");
				} else if (log.getStatus() == CallStatus.Success) {
					holdercall.lastMessageView.setText(getDurationString(log.getCallDuration()));
				}
		        
				// The tag holds the SIP URI of the other party.
				view.setTag(sipUri);
				
				final View viewTag = view;
				holdercall.delete.setOnClickListener(new OnClickListener() {
										
					public void onClick(View v) {
						deleteCallNow(position, viewTag);
					}
				});
									
				if(isEditMode) {
					holdercall.delete.setVisibility(View.VISIBLE);
				}
				else {
					holdercall.delete.setVisibility(View.GONE);
				}
			}
			
			return view;
		}
		
		/**
		 * Removes the tagged contact from chats and drafts, then rebuilds object and the all-tab
		 * adapter and updates the missed-chat count.
		 */
		protected void deleteMessageNow(int position, View v) {
			String sipUri2 = (String) v.getTag();
			LinphoneActivity.instance().removeFromChatList(sipUri2);
			LinphoneActivity.instance().removeFromDrafts(sipUri2);
			mConversations = LinphoneActivity.instance().getChatList();
			mDrafts = LinphoneActivity.instance().getDraftChatList();
			mConversations.removeAll(mDrafts);
			
			reloadAdapter();
			timelineList.setAdapter(new AllHistoryAdapter());
			
			LinphoneActivity.instance().updateMissedChatCount();
		}
		
		/**
		 * position indexes object as it was when the row was bound. The log is removed from the
		 * core, mLogs is re-read and object rebuilt, so the new adapter no longer shows it.
		 */
		protected void deleteCallNow(int position, View v) {
			LinphoneCallLog log2 = (LinphoneCallLog) object.get(position);
			LinphoneManager.getLc().removeCallLog(log2);
			mLogs = Arrays.asList(LinphoneManager.getLc().getCallLogs());
			reloadAdapter();
			timelineList.setAdapter(new AllHistoryAdapter());
		}
	}
	
	
	/**
	 * Shows mLogs in the core's order; the sort in reloadAdapter applies only to object, not to
	 * mLogs.
	 */
	class CallHistoryAdapter extends BaseAdapter {

		private Bitmap missedCall, outgoingCall, incomingCall;

		CallHistoryAdapter() {
			
			missedCall = BitmapFactory.decodeResource(getResources(), R.drawable.call_status_misscall);
			if (!onlyDisplayMissedCalls) {
				outgoingCall = BitmapFactory.decodeResource(getResources(), R.drawable.call_status_outgoing);
				incomingCall = BitmapFactory.decodeResource(getResources(), R.drawable.call_status_incoming);
			}
		}

		public int getCount() {
			return mLogs.size();
		}

		public Object getItem(int position) {
			return mLogs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			final ViewHolderCallList holderCall = new ViewHolderCallList();

			View view = null;
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(R.layout.timeline_cell, parent, false);
			}

			final LinphoneCallLog log = (LinphoneCallLog) getItem(position);
			long timestamp = log.getTimestamp();
			
			holderCall.contactPicture = (ImageView) view.findViewById(R.id.contactPicture);
			holderCall.contact = (TextView) view.findViewById(R.id.sipUri);
			holderCall.contact.setSelected(true);
			holderCall.textDate = (TextView) view.findViewById(R.id.textTime);
			holderCall.lastMessageView = (TextView) view.findViewById(R.id.lastMessage);
			holderCall.delete = (ImageView) view.findViewById(R.id.delete);
			holderCall.callDirection = (ImageView) view.findViewById(R.id.icon);
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timestamp);
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			String strDate = sdf.format(cal.getTime());
			strDate = parseDate(strDate);
			holderCall.textDate.setText(strDate);
			
			LinphoneAddress address;
			if (log.getDirection() == CallDirection.Incoming) {
				address = log.getFrom();
				if (log.getStatus() == CallStatus.Missed) {
					holderCall.callDirection.setImageBitmap(missedCall); 
				} else {
					holderCall.callDirection.setImageBitmap(incomingCall); 
				}
			} else {
				address = log.getTo();
				holderCall.callDirection.setImageBitmap(outgoingCall); 
			}
			String displayName = address.getDisplayName();
			String sipUri = address.asStringUriOnly();
			// As on the all tab, the picture is read synchronously, with the default drawable used
			// on any exception.
			Uri pictureUri = LinphoneUtils.findUriPictureOfContactAndSetDisplayName(LinphoneCoreFactoryImpl.instance().createLinphoneAddress(sipUri), getActivity().getContentResolver());
			Bitmap bm=null;
	        try 
	        {
	          bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), pictureUri);
	        } 
	        catch (Exception e) 
	        {
	            bm = BitmapFactory.decodeResource(getResources(), R.drawable.default_contact);
	        }
	        holderCall.contactPicture.setImageBitmap(bm);
			String newSip = sipUri.replaceAll("sip:", "");
			newSip = newSip.replaceAll("@voip.example", "");
	        
	        holderCall.contact.setText(getContactName(newSip));
	        
	        // Same status-to-text mapping as the call rows of the all tab.
	        if (log.getStatus() == CallStatus.Missed) {
				holderCall.lastMessageView.setText(getString(R.string.miss_call));
			} else if (log.getStatus() == CallStatus.Aborted || log.getStatus() == CallStatus.Declined) {
				holderCall.lastMessageView.setText("00:00");
			} else if (log.getStatus() == CallStatus.Success) {
				holderCall.lastMessageView.setText(getDurationString(log.getCallDuration()));
			}
	        
			view.setTag(sipUri);
			
			// Passes the position and the clicked delete icon to deleteNow.
			holderCall.delete.setOnClickListener(new OnClickListener() {
									
				public void onClick(View v) {
					deleteNow(position, v);
				}
			});
								
			if(isEditMode) {
				holderCall.delete.setVisibility(View.VISIBLE);
			}
			else {
				holderCall.delete.setVisibility(View.GONE);
			}
			
			return view;
		}

		/**
		 * Chooses what to delete by the current tab. Case 1 removes the log from the core and
		 * re-reads mLogs without rebuilding object; the all tab rebuilds object when it is
		 * selected. Cases 2 and 3 repeat the chat and all-tab deletions of the other adapters.
		 */
		protected void deleteNow(int position, View v) {
			switch (adapterType) {
			case 1:
				LinphoneCallLog log = (LinphoneCallLog) getItem(position);
				LinphoneManager.getLc().removeCallLog(log);
				mLogs = Arrays.asList(LinphoneManager.getLc().getCallLogs());
				timelineList.setAdapter(new CallHistoryAdapter());
				break;
			case 2:
				String sipUri2 = (String) v.getTag();
				LinphoneActivity.instance().removeFromChatList(sipUri2);
				LinphoneActivity.instance().removeFromDrafts(sipUri2);
				mConversations = LinphoneActivity.instance().getChatList();
				mDrafts = LinphoneActivity.instance().getDraftChatList();
				mConversations.removeAll(mDrafts);
				
				timelineList.setAdapter(new ChatListAdapter());
				
				LinphoneActivity.instance().updateMissedChatCount();
				break;
			case 3:
				if(object.get(position) instanceof List) {
					String sipUri3 = (String) v.getTag();
					LinphoneActivity.instance().removeFromChatList(sipUri3);
					LinphoneActivity.instance().removeFromDrafts(sipUri3);
					mConversations = LinphoneActivity.instance().getChatList();
					mDrafts = LinphoneActivity.instance().getDraftChatList();
					mConversations.removeAll(mDrafts);
					reloadAdapter();
					timelineList.setAdapter(new AllHistoryAdapter());
					LinphoneActivity.instance().updateMissedChatCount();
				}else{
					LinphoneCallLog log3 = (LinphoneCallLog) object.get(position);
					LinphoneManager.getLc().removeCallLog(log3);
					mLogs = Arrays.asList(LinphoneManager.getLc().getCallLogs());
					reloadAdapter();
					timelineList.setAdapter(new AllHistoryAdapter());
				}
				break;
			}
		}
	}
	
	/**
	 * Looks up the number through the PhoneLookup filter URI, with the number URI-encoded, and
	 * takes the display name of the first row. With no match or an empty name, the number itself
	 * is returned.
	 */
	public String getContactName(String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME};
		String name="";
		ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, projection, null, null, null);
		if (contactLookup.moveToFirst()) {
			name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}
		contactLookup.close();
		
		if (name.equals("") ) {
			name = number;
		}
		
		return name;
	} 
	
	// Today's entries show only the time, older ones only the date
	public String parseDate(String dateNow){
		String resultDate ="";
		if (dateNow.length() < 16) {
			return dateNow; // no time stored
		}
		// The first ten characters are the date and characters 10 to 16 are the time with its
		// leading space. So a today entry yields that space plus HH:mm, and any other day yields
		// dd/MM/yyyy.
		if (dateNow.substring(0, 10).equals(formattedDate)) {
			resultDate = dateNow.substring(10, 16);
		} else {
			resultDate = dateNow.substring(0, 10);
		}
		
		return resultDate;
	}
	
	// "dd/MM/yyyy HH:mm" as "yyyy/MM/dd HH:mm", so that text order is time order
	private static String sortable(String date) {
		if (date.length() < 16) {
			return date;
		}
		// For dd/MM/yyyy HH:mm, characters 6 to 10 give yyyy, 2 to 6 give /MM/, 0 to 2 give dd,
		// and the rest is the space plus HH:mm, which together produce yyyy/MM/dd HH:mm. Strings
		// under 16 characters, such as no time, come back unchanged and compare as plain text.
		return date.substring(6, 10) + date.substring(2, 6) + date.substring(0, 2) + date.substring(10);
	}

	/**
	 * View references gathered for each bind. position lets the picture task compare against the
	 * row it was started for.
	 */
	static class ViewHolderList {
		int position;
		TextView sipUri;
		TextView lastMessageView;
		TextView messageTimeView;
		ImageView contactPicture;
		ImageView delete;
		ImageView icon;
	}
	
	/**
	 * View references gathered while binding a call row.
	 */
	static class ViewHolderCallList {
		int position;
		TextView contact;
		ImageView contactPicture;
		TextView textDate;
		TextView lastMessageView;
		ImageView delete;
		ImageView callDirection;
	}

	/**
	 * The ok button leaves edit mode and shows edit; the edit button enters edit mode and shows
	 * ok.
	 */
	public void onClick(View v) {
		
		int id = v.getId();

		  if (id == R.id.ok) {

			  edit.setVisibility(View.VISIBLE);
			  ok.setVisibility(View.GONE);
			  isEditMode = false;

		  } else if (id == R.id.edit) {

			  edit.setVisibility(View.GONE);
			  ok.setVisibility(View.VISIBLE);
			  isEditMode = true;
		  }
		  // Recreating the adapter makes every row rebind and pick up the new isEditMode for its
		  // delete icon.
		  switch (adapterType) {
			case 1:
				timelineList.setAdapter(new CallHistoryAdapter());
				break;
			case 2:
				timelineList.setAdapter(new ChatListAdapter());
				break;
			case 3:
				timelineList.setAdapter(new AllHistoryAdapter());
				break;
		}
	}
	
	/**
	 * Splits the seconds into hours, minutes and seconds. Example: 3725 gives 1 hour, 2 minutes
	 * and 5 seconds, shown as 1:02:05; 65 gives 01:05 with no hour part.
	 */
	private String getDurationString(int duration) {
		int hours = duration / 3600;
		int seconds = duration % 3600 % 60;
		int minutes = duration % 3600 / 60;

		return (hours > 0 ? hours + ":" : "") + twoDigitString(minutes)+":"+twoDigitString(seconds);
	}

	/**
	 * Pads single digits with a leading zero: 7 gives 07, 0 gives 00 and 42 stays 42.
	 */
	private String twoDigitString(int number) {
		if (number == 0) {
			return "00";
		}

		if (number / 10 == 0) {
			return "0" + number;
		}

		return String.valueOf(number);
	}

	/**
	 * Supplies the AddressText that receives the callee URI before the mobile-data confirmation.
	 * It must be set before such a tap happens with the 3G preference on.
	 */
	public void setAddressWidget(AddressText address) {
		mAddress = address;
	}
}
