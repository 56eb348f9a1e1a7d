/*
 * Tests ContactActivity, which matches the phone's contact rows, served by RowsProvider under the
 * com.android.contacts authority, against the users ApiServer knows. The list is ordered by the
 * letter in each row's catalog header. Each row shows one of three states: already a friend, a
 * user who can be added, or a number with no user who can be invited through a dialog of share
 * ways. Other tests cover the cached list shown when there is no network, and the share info an
 * invite needs.
 */
package com.android.hbs.beibouchat.im.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.hbs.beibouchat.RowsProvider;
import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.cache.CacheManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;

/** The phone's contacts matched against the users: add the users, invite the others. */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

	private static View row(ListView list, int position) {
		// The adapter builds each row fresh, so rows off the screen can be checked too.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void usersAmongTheContactsAreAddedAndTheOthersInvited() throws Exception {
		ApiServer api = Stand.api();
		// zhang and li are registered first, and the session user logs in last.
		String zhang = new JSONObject(Stand.login("13790000001")).getString("id");
		String li = new JSONObject(Stand.login("13790000002")).getString("id");
		Stand.login("13790000009");
		ApiServer.User me = api.user(Global.getInstance().getUserInfo().getId());
		// Only li is already a friend, so zhang shows as a user who can be added.
		api.befriend(me, api.user(li));
		// loaded by the conversation list of the main screen, which is open behind this screen
		FriendsListManager.getInstance().getStranger();
		// the phone's contacts: a name and a number each, one number twice
		RowsProvider.rows = new Object[][] { { "张三", "137 9000 0001" }, { "李四", "13790000002" },
				{ "王五", "13790000003" }, { "王五手机", "137 90000003" } };
		// Numbers are compared without their spaces: "137 9000 0001" matches zhang, and both 王五
		// entries share 13790000003, so four contact rows make three list entries.
		Robolectric.setupContentProvider(RowsProvider.class, "com.android.contacts");

		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.contact_list);
		// Matching runs asynchronously, so the test waits until the adapter exists and holds three
		// rows.
		Stand.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("李四", text(row(list, 0), R.id.contacts_item_name_tv));
		// 李四 is filed under L and sorts first, ahead of 王五 and 张三.
		assertEquals("L", text(row(list, 0), R.id.catalog));
		assertEquals(contacts.getString(R.string.have_been_added), text(row(list, 0), R.id.add_contact));
		assertEquals("王五", text(row(list, 1), R.id.contacts_item_name_tv));
		assertEquals(contacts.getString(R.string.recommend_text), text(row(list, 1), R.id.add_contact));
		// A number with no user shows no_xinxin_user in place of a name within the app.
		assertEquals(contacts.getString(R.string.no_xinxin_user), text(row(list, 1), R.id.contacts_xinxin_name_tv));
		assertEquals("张三", text(row(list, 2), R.id.contacts_item_name_tv));
		assertEquals(contacts.getString(R.string.button_add), text(row(list, 2), R.id.add_contact));

		// Adding zhang makes the two friends on the server and locally, and FRIENDS_UPDATA is
		// broadcast.
		row(list, 2).findViewById(R.id.add_contact).performClick();
		Stand.until(() -> contacts.getString(R.string.have_been_added).equals(text(row(list, 2), R.id.add_contact)));
		assertTrue(me.friends.contains(zhang));
		assertTrue(FriendsListManager.getInstance().getFriendsList().containsKey(zhang));
		assertTrue(Stand.broadcasts().stream()
				.anyMatch(i -> "com.android.hbs.beidouchat.action.FRIENDS_UPDATA".equals(i.getAction())));

		row(list, 1).findViewById(R.id.add_contact).performClick();
		// The invite opens a dialog of share ways; the test waits until its grid exists.
		Stand.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.gridView1) != null);
		GridView ways = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1);
		// Way 0 ends in a toast that starts with WEIXIN; way 2 starts an SMS to the contact's
		// number with a share link in the body.
		ways.performItemClick(null, 0, 0);
		assertEquals("WEIXIN" + contacts.getString(R.string.recommended_to_cancel_the), ShadowToast.getTextOfLatestToast());
		ways.performItemClick(null, 2, 2);
		Intent sms = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13790000003", sms.getData().toString());
		assertTrue(sms.getStringExtra("sms_body").contains("http://www.share.example/shares?id="));
	}

	@Test
	public void offlineTheCachedContactsShowOnlyThoseStillOnThePhone() throws Exception {
		Stand.login("13790000019");
		// The cache holds two contacts, but only 13790000013 is still on the phone.
		new CacheManager().creata(GlobalConstant.PHONE_CONTACT_LIST, null,
				"[{\"id\":\"\",\"name\":\"\",\"phone\":\"13790000013\",\"status\":\"0\"},"
						+ "{\"id\":\"\",\"name\":\"\",\"phone\":\"13790000014\",\"status\":\"0\"}]");
		RowsProvider.rows = new Object[][] { { "王五", "13790000013" } };
		Robolectric.setupContentProvider(RowsProvider.class, "com.android.contacts");
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the screen has to build its list from the cache.
		shadowOf(network).setActiveNetworkInfo(null);

		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.contact_list);
		// Checked without waiting: when offline, the list is filled during setup.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("王五", text(row(list, 0), R.id.contacts_item_name_tv));
	}

	@Test
	public void anInviteWithOutOfDateShareInfoAsksTheServerOnce() throws Exception {
		Stand.login("13790000029");
		// The stored share date is set so the share info counts as out of date when the invite is
		// made.
		Global.getInstance().getUserInfo().setShareDate("2999-01-01");
		RowsProvider.rows = new Object[][] { { "王五", "13790000023" } };
		Robolectric.setupContentProvider(RowsProvider.class, "com.android.contacts");
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.contact_list);
		Stand.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		// Inviting the only contact, a number with no user, must ask the server for share info
		// once.
		row(list, 0).findViewById(R.id.add_contact).performClick();
		Stand.shareInfoAskedOnce();
	}
}
