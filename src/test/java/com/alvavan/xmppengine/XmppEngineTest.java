/*
 * Runs the engine itself, without the app's screens, against the test server as alice, with bob,
 * carol and others on plain clients. The tests cover how the group list is built from private
 * storage and roster groups, and how display names come from roster names and from escaped or
 * gateway addresses. They also cover which group chat invites and removes change the participants,
 * the reply to a roster exchange item without an action, chat list order with a pending message,
 * and a group chat manager created again after destroy. signIn sets up the singleton and calls
 * run.
 */
package com.alvavan.xmppengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvavan.sunno.Sunno;
import com.alvavan.xmppclient.ImTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.PrivateDataManager;
import org.junit.Test;

/** The engine's rules against prosody, with other users as plain XMPP clients. */
public class XmppEngineTest extends ImTest {
	@Test
	public void groupListMergesStoredAndRosterGroupsWithOthers() throws Exception {
		XMPPConnection alice = other("alice");
		// Stored groups Work and Empty are written before the engine signs in.
		GroupsPrivateData stored = new GroupsPrivateData();
		stored.addGroup("Work");
		stored.addGroup("Empty");
		new PrivateDataManager(alice).setPrivateData(stored);
		befriend(alice, other("bob"), "Friends");
		// carol's roster group differs only in case from the stored Work.
		befriend(alice, other("carol"), "work");
		XmppEngine engine = signIn();
		// The merged list is sorted with one entry per name regardless of case, keeps the stored
		// spelling and the empty stored group, and adds Others.
		assertEquals(Arrays.asList("Empty", "Friends", "Others", "Work"), engine.getGroupNames());
		// carol's roster group work is reported under the stored spelling.
		assertEquals("Work", engine.locateBuddy("carol@localhost").getGroupName());
		assertEquals(Arrays.asList(engine.locateBuddy("carol@localhost")), engine.locateGroup("Work").getBuddies());
		// The engine writes the merged list back to private storage, where alice's plain client
		// reads it.
		until(() -> get(alice).equals(engine.getGroupNames()), 5000);
	}

	@Test
	public void displayNamesOfEscapedAndGatewayAddresses() throws Exception {
		XMPPConnection alice = other("alice");
		alice.getRoster().createEntry("bob@localhost", "Bobby", null);
		// A roster name with a slash is shown as the part after the slash.
		alice.getRoster().createEntry("abc\\2fjoe@yahoo.localhost", "Friends/Joe", null);
		XmppEngine engine = signIn();
		// The resource is dropped before the roster lookup.
		assertEquals("Bobby", engine.getBuddyDisplayName("bob@localhost/phone"));
		assertEquals("Joe", engine.getBuddyDisplayName("abc\\2fjoe@yahoo.localhost"));
		// The escaped user name likewise shows only the part after the escaped slash.
		assertEquals("joe", engine.locateBuddy("abc\\2fjoe@yahoo.localhost").getUsernameForDisplay());
		// Addresses not on the roster fall back to the unescaped user name: \20 becomes a space,
		// and \40 an @ with the gateway domain dropped.
		assertEquals("john doe", engine.getBuddyDisplayName("john\\20doe@localhost/res"));
		assertEquals("dan@hotmail.com", engine.getBuddyDisplayName("dan\\40hotmail.com@msn.localhost"));
		// A bare domain and an empty string come back unchanged.
		assertEquals("msn.localhost", engine.getBuddyDisplayName("msn.localhost"));
		assertEquals("", engine.getBuddyDisplayName(""));
	}

	@Test
	public void groupChatInvitesAndRemovesFollowTheRules() throws Exception {
		XMPPConnection bob = other("bob"), carol = other("carol");
		XmppEngine engine = signIn();
		// bob invites alice and carol, with carol listed twice; alice is left out of the
		// participants and the duplicate collapses.
		groupChat(bob, GroupChatExtension.Task.invite, "bob", "alice", "carol", "carol");
		until(() -> engine.getGroupChatManager().getGroupChat("t") != null, 5000);
		GroupChat chat = engine.getGroupChatManager().getGroupChat("t");
		assertEquals(Arrays.asList("bob", "carol"), chat.getParticipants());
		// A remove takes effect only when its named user is the sender: carol cannot remove bob
		// but can remove herself.
		groupChat(carol, GroupChatExtension.Task.remove, "bob");
		groupChat(carol, GroupChatExtension.Task.remove, "carol");
		until(() -> chat.getParticipants().size() == 1, 5000);
		assertEquals(Arrays.asList("bob"), chat.getParticipants());
		// An invite from carol, who has left, is ignored; bob's adds eve, shown unescaped, while
		// alice again is not listed.
		groupChat(carol, GroupChatExtension.Task.invite, "carol", "dan");
		groupChat(bob, GroupChatExtension.Task.invite, "bob", "alice", "eve\\20x");
		until(() -> chat.getParticipants().size() == 2, 5000);
		assertEquals(Arrays.asList("bob", "eve x"), chat.getParticipants());
	}

	@Test
	public void rosterExchangeItemWithoutActionIsAnswered() throws Exception {
		XMPPConnection bob = other("bob");
		XmppEngine engine = signIn();
		// A raw roster exchange set whose item has no action attribute.
		IQ exchange = new IQ() {
			public String getChildElementXML() {
				return "<x xmlns='http://jabber.org/protocol/rosterx'><item jid='dan@localhost' name='Dan'/></x>";
			}
		};
		exchange.setType(IQ.Type.SET);
		exchange.setTo("alice@localhost/android");
		PacketCollector answer = bob.createPacketCollector(new PacketIDFilter(exchange.getPacketID()));
		bob.sendPacket(exchange);
		// The engine must answer with a result and stay connected.
		assertEquals(IQ.Type.RESULT, ((IQ) answer.nextResult(5000)).getType());
		assertTrue(engine.isConnected());
	}

	@Test
	public void chatsWithoutPendingMessagesKeepTheirOrder() {
		Conversation a = new Conversation("a", null, false, "bob@localhost", "alice", Conversation.Type.normal);
		Conversation b = new Conversation("b", null, false, "carol@localhost", "alice", Conversation.Type.normal);
		Conversation c = new Conversation("c", null, false, "dan@localhost", "alice", Conversation.Type.normal);
		// The pending mark on carol is removed right after the sort, so it does not carry into
		// other tests.
		Sunno.addToBuddiesWithPendingMessage("carol@localhost");
		ArrayList<Conversation> chats = new ArrayList<Conversation>(Arrays.asList(a, b, c));
		Collections.sort(chats, new ChatListComparator());
		Sunno.removeFromBuddiesPendingMessage("carol@localhost");
		// Only the pending chat moves, to the end; a and c keep their order through the stable
		// sort.
		assertEquals(Arrays.asList(a, c, b), chats);
	}

	@Test
	public void groupChatManagerAfterDestroyIsANewOneAndInvitesOnlyTheNew() throws Exception {
		XMPPConnection alice = other("alice");
		PacketCollector toBob = collect(other("bob"), new PacketTypeFilter(Message.class));
		PacketCollector toCarol = collect(other("carol"), new PacketTypeFilter(Message.class));
		// Destroying first means the next getInstance creates a fresh manager for this connection.
		GroupChatManager.getInstance(alice).destroy();
		GroupChat chat = GroupChatManager.getInstance(alice).createGroupChat("t");
		chat.invite(new ArrayList<String>(Arrays.asList("bob")));
		// The first invite reaches bob on the chat's thread.
		assertEquals("t", ((Message) toBob.nextResult(5000)).getThread());
		chat.invite(new ArrayList<String>(Arrays.asList("carol")));
		// On the second invite bob gets a message that is not an invite, while carol gets the
		// invite.
		assertFalse(invite(toBob).isInvite());
		assertTrue(invite(toCarol).isInvite());
	}

	private static GroupChatExtension invite(PacketCollector c) {
		// The group chat extension is looked up by namespace alone.
		return (GroupChatExtension) ((Message) c.nextResult(5000)).getExtension(null, "mrtalk:msg:groupchat");
	}

	private XmppEngine signIn() {
		XmppEngine engine = XmppEngine.getInstance();
		// Points the singleton at the local test server and signs in as alice.
		engine.setServer("127.0.0.1");
		engine.setDomain("localhost");
		engine.setPort("5222");
		engine.setUsername("alice");
		engine.setPassword("alice123");
		engine.run();
		return engine;
	}

	/** A group chat message on thread "t": an invite listing the names, or a remove of the first. */
	private static void groupChat(XMPPConnection from, GroupChatExtension.Task task, String... names) {
		Message m = new Message("alice@localhost", Message.Type.chat);
		m.setThread("t");
		GroupChatExtension ext = new GroupChatExtension();
		ext.setTask(task);
		ext.setParticipants(new ArrayList<String>(Arrays.asList(names)));
		// The first name is the acting user, which the engine compares with the sender.
		ext.setUserJid(names[0]);
		m.addExtension(ext);
		from.sendPacket(m);
	}

	private static ArrayList<String> get(XMPPConnection c) {
		try {
			// Checked exceptions become assertion errors so this can run inside until conditions.
			return ((GroupsPrivateData) new PrivateDataManager(c).getPrivateData("mrtalk", "mrtalk:roster:groups")).getGroups();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
