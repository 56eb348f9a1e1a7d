/*
 * Robolectric tests of the BeiDou card list and the AddCardActivity that adds or edits a card.
 * Before each test a fresh user logs in, the list opens, and the test waits until the list's reply
 * is cached. After each test BeiDouManager logs out and the test waits until the Terminal is
 * unlinked. Cards are checked in three places: the API through cardsAtTheApi and the users map,
 * the current user in Global, and the rows read by row, which reloads the list first. On the
 * terminal, cards go out as frames and reach the API only at the next API login.
 */
package com.android.hbs.beibouchat.my.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.LoginActivity;
import com.android.hbs.beibouchat.im.beidou.BeiDouManager;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.cache.CacheManager;
import com.yolanda.nohttp.RequestMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.beidou.Terminal;

/** The BeiDou cards: listed, added, edited and deleted at the API, or bound through the terminal and posted at the next login. */
@RunWith(RobolectricTestRunner.class)
public class BDCardNumberActivityTest {
	/**
	 * Static so each test logs in a new number after 1350000000.
	 */
	private static int phone = 0;
	private ActivityController<BDCardNumberActivity> list;
	private String me;

	@Before
	public void open() {
		Stand.login("1350000000" + (phone++));
		me = Global.getInstance().getUserInfo().getId();
		list = Robolectric.buildActivity(BDCardNumberActivity.class).setup();
		// The list's reply is cached under this key once loaded, so each test starts after the
		// first load.
		Stand.until(() -> new CacheManager().get("getBdCardListCacheUrl", null) != null);
	}

	@After
	public void unlink() {
		BeiDouManager.getInstance().logOut();
		// Waiting for the unlink keeps a terminal session from reaching the next test.
		Stand.until(() -> !Terminal.get().linked());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String shown(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		// A hidden label counts as empty, so a card not in use reads "" for its status.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	/** Opens the card screen the list started, as its result goes back to the list. */
	private AddCardActivity adder() {
		ShadowActivity.IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();
		// Adding starts the card screen for a result, while editing may start it plainly, so
		// either kind of next started intent is used.
		Intent intent = started != null ? started.intent : shadowOf(list.get()).getNextStartedActivity();
		return Robolectric.buildActivity(AddCardActivity.class, intent).setup().get();
	}

	private static void save(AddCardActivity adder) {
		adder.findViewById(R.id.head_right_txv).performClick();
	}

	private View row(int position) {
		// Pause and resume make the list reload; populateItems then lays out rows so getChildAt
		// finds them.
		list.pause().resume();
		ListView cards = (ListView) list.get().findViewById(R.id.card_listview);
		shadowOf(cards).populateItems();
		return cards.getChildAt(position);
	}

	private JSONArray cardsAtTheApi() {
		// Asks the API for the user's cards and returns result.data, the array the assertions
		// read.
		return JSON.parseObject(Stand.call("beidouList", RequestMethod.GET)).getJSONObject("result").getJSONArray("data");
	}

	@Test
	public void cardsAreAddedEditedAndDeleted() {
		View decor = list.get().getWindow().getDecorView();
		// Guide overlays are found by tag: one on the empty list, one on the card screen, and a
		// delete guide once a card exists.
		assertNotNull(decor.findViewWithTag("addGuideView"));
		list.get().findViewById(R.id.bnt_add_card).performClick();
		AddCardActivity adder = adder();
		assertNotNull(adder.getWindow().getDecorView().findViewWithTag("GuideView"));
		type(adder, R.id.edit_card, "10000");
		type(adder, R.id.edit_card_note, "船上");
		save(adder);
		// A 5-digit number is refused with the input_bdcard_name toast and the screen stays open;
		// the 6-digit one goes through.
		assertEquals(adder.getString(R.string.input_bdcard_name), ShadowToast.getTextOfLatestToast());
		type(adder, R.id.edit_card, "100003");
		save(adder);
		Stand.until(adder::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertEquals("100003", Stand.api().users.get(me).beidouId);
		// The adder was built on its own, so its result is handed to the list by hand, as
		// returning to it would.
		shadowOf(list.get()).receiveResult(new Intent(list.get(), AddCardActivity.class), Activity.RESULT_OK,
				shadowOf(adder).getResultIntent());
		assertNotNull(decor.findViewWithTag("deleteGuideView"));
		View row = row(0);
		assertEquals("船上", shown(row, R.id.item_card_name));
		assertEquals("100003", shown(row, R.id.item_card_number));
		assertEquals("使用中", shown(row, R.id.item_card_use));

		shadowOf((ListView) list.get().findViewById(R.id.card_listview)).performItemClick(0);
		AddCardActivity editor = adder();
		assertEquals("100003", shown(editor.getWindow().getDecorView(), R.id.text_card));
		type(editor, R.id.edit_card_note, "车上");
		// Toggling rela_use turns current off, so saving clears beidouId at the API while the new
		// remark is stored.
		editor.findViewById(R.id.rela_use).performClick();
		save(editor);
		Stand.until(editor::isFinishing);
		assertEquals("", Stand.api().users.get(me).beidouId);
		assertEquals("车上", cardsAtTheApi().getJSONObject(0).getString("remark"));
		row = row(0);
		assertEquals("车上", shown(row, R.id.item_card_name));
		assertEquals("", shown(row, R.id.item_card_use));

		// The right-hand control deletes the card; the wait needs the list view present and empty,
		// then the API must hold no card.
		row.findViewById(R.id.collect_item_right).performClick();
		Stand.until(() -> list.get().findViewById(R.id.card_listview) != null
				&& ((ListView) list.get().findViewById(R.id.card_listview)).getAdapter().getCount() == 0);
		assertTrue(cardsAtTheApi().isEmpty());
	}

	@Test
	public void aCardTheServerRefusesCanBeSavedWithAnotherNumber() {
		// Posted straight to the API, not current, so adding the same number on the screen is
		// refused.
		Stand.call("navigation", RequestMethod.POST, "number", "100005", "remark", "船", "isCurrent", "0");
		list.get().findViewById(R.id.bnt_add_card).performClick();
		AddCardActivity adder = adder();
		type(adder, R.id.edit_card, "100005");
		type(adder, R.id.edit_card_note, "车");
		save(adder);
		// String.valueOf avoids a null before any toast appears.
		Stand.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("该北斗卡已添加"));
		type(adder, R.id.edit_card, "100006");
		save(adder);
		Stand.until(adder::isFinishing);
		assertEquals("100006", Stand.api().users.get(me).beidouId);
	}

	@Test
	public void onTheTerminalCardsAreBoundThroughIt() {
		Terminal terminal = Terminal.get();
		// Reply delay shown as the 2 in the toast awaited below.
		terminal.ackMinutes = 2;
		BeiDouManager.getInstance().toLoginBeiDou(RuntimeEnvironment.getApplication());
		Stand.until(() -> terminal.linked() && Global.getInstance().getIsBeiDouLogin());

		list.get().findViewById(R.id.bnt_add_card).performClick();
		AddCardActivity adder = adder();
		// On the terminal the current-card toggle is disabled on the add screen.
		assertFalse(adder.findViewById(R.id.rela_use).isEnabled());
		type(adder, R.id.edit_card, "100004");
		type(adder, R.id.edit_card_note, "车");
		save(adder);
		Stand.until(adder::isFinishing);
		assertEquals("你的消息大概于2分钟后发出", ShadowToast.getTextOfLatestToast());
		// The card goes to the terminal as a $BDCAD frame carrying its number, not to the API, yet
		// the row shows it as current.
		assertTrue(terminal.received.stream().anyMatch(f -> f.directive.equals("$BDCAD") && f.text().equals("100004")));
		assertTrue(cardsAtTheApi().isEmpty());
		View row = row(0);
		assertEquals("100004", shown(row, R.id.item_card_number));
		assertEquals("使用中", shown(row, R.id.item_card_use));

		row.findViewById(R.id.collect_item_right).performClick();
		// A card bound through the terminal cannot be deleted; a toast says so instead.
		assertEquals(list.get().getString(R.string.beidou_condition_can_not_delete), ShadowToast.getTextOfLatestToast());
		shadowOf((ListView) list.get().findViewById(R.id.card_listview)).performItemClick(0);
		AddCardActivity editor = adder();
		type(editor, R.id.edit_card_note, "船");
		save(editor);
		Stand.until(editor::isFinishing);
		// Editing only the note keeps the card current in Global.
		assertEquals("100004", Global.getInstance().getUserInfo().getBeidouId());
		assertEquals("船", shown(row(0), R.id.item_card_name));
		shadowOf((ListView) list.get().findViewById(R.id.card_listview)).performItemClick(0);
		editor = adder();
		editor.findViewById(R.id.rela_use).performClick();
		save(editor);
		Stand.until(editor::isFinishing);
		assertEquals("", shown(row(0), R.id.item_card_use));
		assertEquals("", Global.getInstance().getUserInfo().getBeidouId());

		// the next login over the API posts the card added on the terminal
		String phone = Global.getInstance().getUserInfo().getPhone();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_phone, phone);
		login.findViewById(R.id.rela_getcode).performClick();
		Stand.until(() -> Stand.api().codeFor(phone) != null);
		type(login, R.id.edit_code, Stand.api().codeFor(phone));
		login.findViewById(R.id.linear_communication).performClick();
		login.findViewById(R.id.but_login).performClick();
		// The wait ends when the addBdCardInfo cache entry is gone and the API lists a card; that
		// card must be 100004 and current at the API.
		Stand.until(() -> new CacheManager().get("addBdCardInfo", null) == null && !cardsAtTheApi().isEmpty());
		assertEquals("100004", cardsAtTheApi().getJSONObject(0).getString("number"));
		assertEquals("100004", Stand.api().users.get(me).beidouId);
	}
}
