/*
 * Exercises the add-contact search screen. Before each test, two freshly registered users with
 * nicknames sharing a prefix are created, one of them is blacklisted by the session user, the
 * stranger map is reset, and an AddContactActivity is built. search() types the query and clicks
 * the title-bar button, then rows are built straight from the list adapter and clicked. The static
 * phone counter keeps numbers and nicknames unique, so users registered by earlier tests do not
 * match later searches.
 */
package com.android.hbs.beibouchat.im.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.model.TextMessageBody;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.service.MyService;
import com.android.hbs.beidouchat.im.R;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AddContactActivityTest {
	/**
	 * Bumped once in every test so the next setup registers new numbers; for example 13750000001
	 * while it is 0, then 13750001001 once it is 1.
	 */
	private static int phone = 0;
	private ApiServer api;
	private String me;
	private String found;
	private String blocked;
	private AddContactActivity screen;

	/** Two users named alike, one of them blacklisted by the new login user. */
	@Before
	public void users() throws Exception {
		api = Stand.api();
		// Each login registers a user. The last login, with the 000 suffix, becomes the session
		// user whose id is read into me.
		found = new JSONObject(Stand.login("1375000" + phone + "001")).getString("id");
		api.user(found).nickname = "搜索目标" + phone + "甲";
		blocked = new JSONObject(Stand.login("1375000" + phone + "002")).getString("id");
		api.user(blocked).nickname = "搜索目标" + phone + "乙";
		Stand.login("1375000" + phone + "000");
		me = Global.getInstance().getUserInfo().getId();
		// With blocked on the session user's blacklist, a search for the shared prefix must return
		// only found.
		api.user(me).blacklist.add(blocked);
		// the stranger list is not loaded yet, as when the app starts again on this screen
		Field strangers = FriendsListManager.class.getDeclaredField("strangerUserMap");
		strangers.setAccessible(true);
		// Setting the map to null, rather than emptying it, makes the screen face a stranger map
		// that has never been loaded.
		strangers.set(FriendsListManager.getInstance(), null);
		screen = Robolectric.buildActivity(AddContactActivity.class).setup().get();
	}

	private ListView list() {
		return (ListView) screen.findViewById(R.id.search_pserson_list);
	}

	private void search(String text) {
		((EditText) screen.findViewById(R.id.edit_search)).setText(text);
		screen.findViewById(R.id.head_right_txv).performClick();
		Stand.until(() -> true);
	}

	private View row(int position) {
		// The adapter builds a fresh view with no recycled one, so current data is seen even for
		// rows that are not on screen.
		return list().getAdapter().getView(position, null, list());
	}

	@Test
	public void aFoundUserIsAddedAndGreeted() throws Exception {
		// The IM link is needed because adding a friend sends a greeting message. The finally
		// block unlinks even when an assertion fails.
		ServiceController<MyService> service = Stand.linkIm();
		try {
			// phone++ is a post-increment: the search uses this test's number, matching both users
			// registered for it, and the counter moves on for the next test.
			search("搜索目标" + (phone++));
			Stand.until(() -> list().getAdapter().getCount() > 0);
			// Exactly one row is expected, because the blacklisted user is left out.
			assertEquals(1, list().getAdapter().getCount());
			assertEquals(api.user(found).nickname, ((TextView) row(0).findViewById(R.id.name)).getText().toString());

			// Clicking the row opens the profile. Reading whetherFriends with a default of true
			// makes the check fail if the extra is missing.
			list().performItemClick(row(0), 0, 0);
			Intent profile = shadowOf(screen).getNextStartedActivity();
			assertEquals(found, profile.getStringExtra("id"));
			assertFalse(profile.getBooleanExtra("whetherFriends", true));

			row(0).findViewById(R.id.add_friend).performClick();
			// The add button's label becomes have_been_added once the server has linked both
			// users.
			Stand.until(() -> screen.getString(R.string.have_been_added)
					.equals(((TextView) row(0).findViewById(R.id.add_friend)).getText().toString()));
			assertTrue(api.user(found).friends.contains(me));
			assertTrue(FriendsListManager.getInstance().getFriendsList().containsKey(found));
			// The new conversation's last message must contain the adder's nickname.
			assertTrue(((TextMessageBody) ConversationManager.getInstance().getConversation(found).getLastMessage().getBody())
					.getMessage().contains(Global.getInstance().getUserInfo().getNickname()));
			assertTrue(Stand.broadcasts().stream()
					.anyMatch(i -> "com.android.hbs.beidouchat.action.FRIENDS_UPDATA".equals(i.getAction())));
		} finally {
			Stand.unlink(service);
		}
	}

	@Test
	public void aUserWithoutANicknameIsFoundByPhoneAndAddedUnderHash() throws Exception {
		// An emptied nickname cannot match a name search, so the user's phone number is searched
		// instead.
		api.user(found).nickname = "";
		search(api.user(found).phone);
		// The counter is bumped only after the search, so the number searched is this test's own.
		phone++;
		Stand.until(() -> list().getAdapter().getCount() > 0);
		row(0).findViewById(R.id.add_friend).performClick();
		Stand.until(() -> FriendsListManager.getInstance().getFriendsList().containsKey(found));
		// A user with no nickname is filed under the header "#".
		assertEquals("#", FriendsListManager.getInstance().getFriendsList().get(found).getHeader());
	}

	@Test
	public void emptyOrUnmatchedSearchesFindNobody() {
		phone++;
		View none = screen.findViewById(R.id.add_contact_search_has_no_results);
		// A blank query counts as no search at all, so the no-results view stays hidden.
		search("  ");
		assertEquals(View.GONE, none.getVisibility());
		// A text that matches nobody shows the no-results view and leaves the list empty.
		search("没有这个人");
		Stand.until(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(0, list().getAdapter().getCount());

		// rela_contact leads to the phone-contacts screen.
		screen.findViewById(R.id.rela_contact).performClick();
		assertEquals(ContactActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
