/*
 * Signs alice in to IM and talks to her from other XMPP connections. It checks the notifications,
 * the chat screens, the Chats tab and the messages those connections collect. One-to-one chat
 * covers emoticons, typing state and sending. Group chat is a thread id plus a GroupChatExtension
 * in the mrtalk:msg:groupchat namespace, whose task is invite or remove.
 */
package com.alvavan.xmppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavan.sunno.R;
import com.alvavan.sunno.Sunno;
import com.alvavan.xmppengine.Conversations;
import com.alvavan.xmppengine.GroupChatExtension;

import java.util.ArrayList;
import java.util.Arrays;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChatTest extends ImTest {
	@Test
	public void chatsWithTypingEmoticonsNotificationAndChatsList() throws Exception {
		XMPPConnection bob = buddy("bob", "alice");
		// Collected before sign-in so nothing alice sends to bob is missed.
		PacketCollector toBob = collect(bob, new PacketTypeFilter(Message.class));
		Sunno sunno = imSignIn("alice");
		Message hello = new Message("alice@localhost", Message.Type.chat);
		hello.setBody("Hello :)");
		bob.sendPacket(hello);
		until(() -> notified("bob has a message for you."), 5000);
		// Opens an empty conversation with carol, giving the Chats list two rows: bob's, with a
		// message, and carol's, with none.
		Conversations.getInstance().getConversationsWithChatId("carol@localhost"); // as a chat screen opened with carol does
		Activity chats = tab(sunno, "chats");
		assertTrue(texts(chats), texts(chats).contains("[bob] [Hello :)]"));
		// The list hands bob's row view on to carol's conversation, which has no message yet.
		ListView list = (ListView) chats.findViewById(R.id.chatsListView);
		// Each item is a conversation's message list, and the empty one is carol's. Which position
		// it takes is not fixed, hence the check.
		int carol = ((ArrayList<?>) list.getItemAtPosition(0)).isEmpty() ? 0 : 1;
		// Passes bob's row as the recycled view for carol's. The adapter must hide it and clear
		// the name view's tag rather than keep showing bob's data.
		View row = list.getAdapter().getView(carol, list.getAdapter().getView(1 - carol, null, list), list);
		assertEquals(View.GONE, row.getVisibility());
		assertNull(row.findViewById(R.id.chatsListBuddyDisplayNameTextView).getTag());

		tapNotification("bob has a message for you.");
		ChatActivity chat = host.runUntil(ChatActivity.class, 3000);
		TextView line = (TextView) viewWithText(chat.getWindow().getDecorView(), "bob: Hello :)");
		// The :) is drawn as exactly one image span.
		assertEquals(1, ((Spanned) line.getText()).getSpans(0, line.length(), ImageSpan.class).length);
		Message typing = new Message("alice@localhost", Message.Type.chat);
		typing.addExtension(new ChatStateExtension(ChatState.composing));
		bob.sendPacket(typing);
		until(() -> texts(chat).contains("is typing..."), 5000);

		((EditText) chat.findViewById(R.id.chatEditText)).setText("H");
		// Typing a single character sends bob a composing state before any body.
		assertEquals(ChatState.composing.name(), next(toBob).getExtension("http://jabber.org/protocol/chatstates").getElementName());
		((EditText) chat.findViewById(R.id.chatEditText)).setText("Hi Bob");
		click(chat, R.id.chatButton);
		Message sent;
		// Skips chat-state messages until the one that carries a body.
		while ((sent = next(toBob)).getBody() == null)
			;
		assertEquals("Hi Bob", sent.getBody());
		until(() -> texts(chat).contains("Me: Hi Bob"), 3000);
	}

	@Test
	public void groupChatStartsFromChatInvitesShowsParticipantsAndLeaves() throws Exception {
		XMPPConnection bob = buddy("bob", "alice"), carol = buddy("carol", "alice");
		PacketCollector toBob = collect(bob, new PacketTypeFilter(Message.class));
		PacketCollector toCarol = collect(carol, new PacketTypeFilter(Message.class));
		imSignIn("alice");
		Message hello = new Message("alice@localhost", Message.Type.chat);
		hello.setBody("Hello");
		bob.sendPacket(hello);
		until(() -> notified("bob has a message for you."), 5000);
		tapNotification("bob has a message for you.");
		ChatActivity chat = host.runUntil(ChatActivity.class, 3000);
		shadowOf(chat).clickMenuItem(R.id.menu_chat_add);
		AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
		// The picker offers only carol, since bob is already in the chat.
		assertEquals(Arrays.asList("carol"), dialogItems());
		shadowOf(pick.getListView()).performItemClick(0);
		pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GroupChatActivity group = host.runUntil(GroupChatActivity.class, 3000);
		// The thread id ties the group's messages together; bob and carol each get an invite
		// carrying it.
		String thread = group.getIntent().getStringExtra("threadId");
		for (PacketCollector invited : Arrays.asList(toBob, toCarol)) {
			Message invite = next(invited);
			assertEquals(thread, invite.getThread());
			assertEquals(GroupChatExtension.Task.invite, ((GroupChatExtension) invite.getExtension(null, "mrtalk:msg:groupchat")).getTask());
		}

		// A plain chat message carrying the group's thread shows in the group screen.
		Message reply = new Message("alice@localhost", Message.Type.chat);
		reply.setThread(thread);
		reply.setBody("Hi all");
		carol.sendPacket(reply);
		until(() -> texts(group).contains("Hi all"), 5000);
		shadowOf(group).clickMenuItem(R.id.menu_groupchat_show);
		// The participant list names bob and carol, not alice herself.
		assertEquals(Arrays.asList("bob", "carol"), dialogItems());
		ShadowDialog.getLatestDialog().dismiss();

		shadowOf(group).clickMenuItem(R.id.menu_groupchat_leave);
		// Leaving sends the others a remove task naming alice, checked on carol's side.
		Message leave = next(toCarol);
		assertEquals(GroupChatExtension.Task.remove, ((GroupChatExtension) leave.getExtension(null, "mrtalk:msg:groupchat")).getTask());
		assertEquals("alice", ((GroupChatExtension) leave.getExtension(null, "mrtalk:msg:groupchat")).getUserJid());

		// An invite from bob with a new thread: its notification opens a group screen for that
		// thread.
		Message invite = new Message("alice@localhost", Message.Type.chat);
		invite.setThread("fromBob");
		invite.setBody("Join my group chat!");
		GroupChatExtension ext = new GroupChatExtension();
		ext.setTask(GroupChatExtension.Task.invite);
		ext.setParticipants(new ArrayList<String>(Arrays.asList("bob", "alice", "carol")));
		invite.addExtension(ext);
		bob.sendPacket(invite);
		until(() -> notified("bob has sent a message."), 5000);
		tapNotification("bob has sent a message.");
		assertEquals("fromBob", host.runUntil(GroupChatActivity.class, 3000).getIntent().getStringExtra("threadId"));
	}

	/**
	 * Waits up to 5 s; a null, meaning nothing came, becomes an assertion failure instead of a
	 * later cast or null error.
	 */
	private static Message next(PacketCollector c) {
		Message m = (Message) c.nextResult(5000);
		if (m == null)
			throw new AssertionError("no message");
		return m;
	}
}
