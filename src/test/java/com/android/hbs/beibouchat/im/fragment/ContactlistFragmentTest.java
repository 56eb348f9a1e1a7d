/*
 * Robolectric tests of the contacts tab of MainActivity against the ApiServer from Stand.api().
 * Each test calls friendsNamed first, which registers friends, logs in a fresh user and records
 * its id in me, and only then calls openContacts to build the screen. Pulling the list refreshes
 * it from the API. Tests wait with Stand.until for rows, settle the looper, then check adapter
 * rows, swipe menus, filtering and the intents that taps start.
 */
package com.android.hbs.beibouchat.im.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.MainActivity;
import com.android.hbs.beibouchat.im.activity.chat.ChatActivity;
import com.android.hbs.beibouchat.im.activity.chat.ContactActivity;
import com.android.hbs.beibouchat.im.activity.chat.GoodFriendInformationActivity;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.widget.CustomSwipeListView;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beidouchat.im.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ContactlistFragmentTest {
	/**
	 * Static so it keeps counting across tests: with 0 the friends get 13740000000, 13740000001
	 * and the user 13740001000, and the next call puts 1 in the seventh digit, so no number
	 * repeats.
	 */
	private static int phone = 0;
	private ApiServer api;
	private String me;
	private MainActivity main;

	@Before
	public void login() {
		api = Stand.api();
		// Global is a process-wide singleton, so a flag a previous test set is cleared before each
		// test.
		Global.getInstance().setIsBeiDouLogin(false);
	}

	/** Registers users with these nicknames, then logs a new user in with them as friends on the API. */
	private List<String> friendsNamed(String... names) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < names.length; i++) {
			// Logging in each friend number registers that user; the id from the reply is used to
			// set the nickname the rows will show.
			String id = new JSONObject(Stand.login("137400" + phone + "000" + i)).getString("id");
			api.user(id).nickname = names[i];
			ids.add(id);
		}
		// The last login leaves this user current in Global, so me is read only after it and the
		// friendships are built from it.
		Stand.login("137400" + phone + "1000");
		phone++;
		me = Global.getInstance().getUserInfo().getId();
		for (String id : ids) {
			api.befriend(api.user(me), api.user(id));
		}
		return ids;
	}

	private void openContacts() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_address_list).performClick();
		settle();
	}

	private void settle() {
		Stand.until(() -> true);
		// Advances the main looper by 100 ms so delayed posts and list layout finish before views
		// are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.contact_list);
	}

	private View row(int position) {
		// Builds a new row view from the adapter, so it works for rows out of sight; taps and
		// scroll checks need shown instead.
		return list().getAdapter().getView(position, null, list());
	}

	/** The row's view the list shows. */
	private View shown(String name) {
		// Children are indexed from the first visible position; a name rowOf cannot find gives -1
		// and so a wrong or null child.
		return list().getChildAt(rowOf(name) - list().getFirstVisiblePosition());
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void pullToRefresh() {
		// A downward drag from near the top to y 600, far enough to pull the header and start a
		// refresh.
		Stand.drag(list(), 50, 10, 50, 600);
	}

	private int rowOf(String name) {
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			// Linear scan by getToNick; the first match wins and -1 means the name is absent.
			if (name.equals(((IMUser) list().getAdapter().getItem(i)).getToNick())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void pullingReloadsFriendsGroupedByLetter() throws Exception {
		friendsNamed("张三", "Bob", "李四", "9号");
		openContacts();
		pullToRefresh();
		Stand.until(() -> rowOf("张三") >= 0);
		settle();

		// Row 0 is the fixed entry titled contact_text, so friend rows start at 1.
		assertEquals(main.getString(R.string.contact_text), ((IMUser) list().getAdapter().getItem(0)).getToNick());
		int bob = rowOf("Bob"), li = rowOf("李四"), zhang = rowOf("张三"), nine = rowOf("9号");
		// Rows sort by initial: Bob under B, 李四 under L, 张三 under Z, and 9号, which starts with a
		// digit, last under #.
		assertTrue(bob < li && li < zhang && zhang < nine);
		assertEquals("B", text(row(bob), R.id.catalog));
		assertEquals("L", text(row(li), R.id.catalog));
		assertEquals("Z", text(row(zhang), R.id.catalog));
		assertEquals("#", text(row(nine), R.id.catalog));
		assertEquals(View.VISIBLE, row(zhang).findViewById(R.id.the_user_does_not_online).getVisibility());

		// Tapping a friend row opens the profile with the nickname in the Name extra;
		// performItemClick below goes through the item listener instead.
		Stand.tap(list(), shown("Bob"));
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(GoodFriendInformationActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("Bob", profile.getStringExtra("Name"));
		list().performItemClick(row(0), 0, 0);
		assertEquals(ContactActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		int assistant = rowOf("小助手");
		list().performItemClick(row(assistant), assistant, 0);
		assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pullingEndsAlsoWhenTheServerHasNoFriends() throws Exception {
		friendsNamed();
		api.user(me).friends.clear();
		openContacts();
		View spinner = main.findViewById(R.id.progress_bar);
		pullToRefresh();
		// The refresh must end, hiding the spinner and resetting the header label, even when the
		// server returns no friends.
		Stand.until(() -> spinner.getVisibility() == View.GONE);
		assertEquals(main.getString(R.string.refreshing), text(main.findViewById(R.id.refreshable_view), R.id.description));
	}

	@Test
	public void aFriendWithoutANameIsListedUnderHash() throws Exception {
		// A blank nickname has no initial, so its row is expected under #.
		api.user(friendsNamed("").get(0)).nickname = "";
		openContacts();
		pullToRefresh();
		Stand.until(() -> rowOf("") >= 0);
		settle();
		assertEquals("#", text(row(rowOf("")), R.id.catalog));
	}

	@Test
	public void aRowSlidesOpenToBlacklistOrDeleteItsFriendAlsoWhenFiltered() throws Exception {
		List<String> ids = friendsNamed("王五", "赵六");
		openContacts();
		pullToRefresh();
		Stand.until(() -> rowOf("赵六") >= 0);
		settle();

		View wang = shown("王五");
		// The row's vertical middle, so the closing drag runs across the same row.
		float y = wang.getTop() + wang.getHeight() / 2f;
		Stand.swipe(list(), wang);
		// A swipe scrolls the row left by exactly the width of the hidden right-hand menu.
		assertEquals(((CustomSwipeListView) list()).getRightViewWidth(), wang.getScrollX());
		Stand.drag(list(), 40, y, list().getWidth() - 40, y);
		assertEquals(0, wang.getScrollX());
		Stand.swipe(list(), wang);
		// Opening a second row must close the first.
		Stand.swipe(list(), shown("赵六"));
		assertEquals(0, wang.getScrollX());
		Stand.tap(list(), shown("赵六").findViewById(R.id.contact_item_blacklist_tv));
		Stand.until(() -> rowOf("赵六") < 0);
		assertTrue(api.user(me).blacklist.contains(ids.get(1)));
		assertTrue(FriendsListManager.getInstance().getBlackList().containsKey(ids.get(1)));

		((TextView) main.findViewById(R.id.query)).setText("王");
		// With the query filtering the list, the swipe menu must still act on the right friend;
		// deleting empties the filtered list and drops the friendship on both sides.
		settle();
		Stand.swipe(list(), shown("王五"));
		Stand.tap(list(), shown("王五").findViewById(R.id.contact_item_delete_tv));
		Stand.until(() -> list().getAdapter().getCount() == 0);
		assertFalse(api.user(ids.get(0)).friends.contains(me));
		assertFalse(FriendsListManager.getInstance().getFriendsList().containsKey(ids.get(0)));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTabFollowsFriendChangesAndFiltersByName() throws Exception {
		friendsNamed();
		openContacts();
		String[] names = { "阿一", "白二", "陈三", "丁四", "鄂五", "方六", "郭七", "黄八", "金九", "孔十", "周末" };
		for (int i = 0; i < names.length; i++) {
			FriendsListManager.getInstance().addFriends(new IMUser("7" + i + "#bdxx", names[i]));
		}
		// Friends added straight into FriendsListManager show only after this update broadcast.
		main.sendBroadcast(new Intent("com.android.hbs.beidouchat.action.FRIENDS_UPDATA"));
		settle();
		assertTrue(rowOf("周末") > 0);

		View bar = main.findViewById(R.id.contact_list_sidrbar);
		// Touches the sidebar at 6.5/27 of its height, the middle of band 6 of 27 equal bands; the
		// list should jump so 郭七 is first visible.
		Stand.drag(bar, 10, bar.getHeight() * 6.5f / 27, 10, bar.getHeight() * 6.5f / 27);
		settle();
		assertEquals(rowOf("郭七"), list().getFirstVisiblePosition());

		((TextView) main.findViewById(R.id.query)).setText("方");
		settle();
		assertEquals(1, list().getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.search_clear).getVisibility());
	}
}
