/*
 * Shows the messages held in the static Conversation as a list with two row layouts, one for sent
 * messages (sender "tx") and one for received messages. The count and each row's message are read
 * from Conversation whenever they are needed, and refreshList appends a message there and then
 * notifies the list.
 */
package com.solletro.desire;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletro.desire.util.Conversation;
import com.solletro.desire.util.TextMessage;

public class MessagesListAdapter extends BaseAdapter {
	
	private Context context;
	private int count;
	/**
	 * Static, so each new adapter replaces the inflater used by every instance.
	 */
	private static LayoutInflater layoutInflater=null;

	public MessagesListAdapter(final Context c) {
		context = c;
		count = Conversation.getCount();
		layoutInflater = (LayoutInflater) context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return Conversation.getCount();
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the list reuse a row only for a message of the same kind, which keeps
		// the holder in a reused row pointing at the right layout's text view.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return "tx".equals(Conversation.getMessage(position).getFrom()) ? 0 : 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the message.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView=convertView;
		Holder holder;
		TextMessage msg = Conversation.getMessage(position);
		if (convertView==null){
			if ("tx".equals(msg.getFrom())) {
				rowView = layoutInflater.inflate(R.layout.message_sent, null);
				holder = new Holder();
				holder.data=rowView.findViewById(R.id.editTextUserDetailInput_tx); 
				rowView.setTag(holder);
			} else {
				rowView = layoutInflater.inflate(R.layout.message_response, null);
				holder = new Holder();
				holder.data=rowView.findViewById(R.id.editTextUserDetailInput_rx); 
				rowView.setTag(holder);
			}
		} else {
			// Reuse is valid because getItemViewType already matched this row's layout to the
			// message.
			holder=(Holder)rowView.getTag();
		}

		holder.data.setText(msg.getMessage());
		return rowView;
	}

	public void refreshList(TextMessage message) {
		Conversation.add(message);
		notifyDataSetChanged();
	}

	static class Holder {
		TextView data;
	}
}
