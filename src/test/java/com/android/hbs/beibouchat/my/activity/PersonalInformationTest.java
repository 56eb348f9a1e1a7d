/*
 * Robolectric tests for the personal information screen and the screens it opens. Before each test
 * a new phone number is logged in, that user is looked up on the API server, and the screen is
 * built with its controller kept. Screens the screen starts are built from the captured intent
 * with open. When they finish, back feeds their result to the starter, standing in for Android's
 * result delivery. Assertions then check that the view, the server's user record and the global or
 * cached user info agree. The avatar tests register content providers under the authority "media"
 * to answer media store queries.
 */
package com.android.hbs.beibouchat.my.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.RowsProvider;
import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.image.TestPicActivity;
import com.android.hbs.beibouchat.my.model.UserInfo;
import com.android.hbs.beibouchat.utils.IdConversionUtils;
import com.android.hbs.beidouchat.im.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.yolanda.cache.CacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;

/** The personal information screen: name, area, avatar and the QR card. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInformationTest {
	/**
	 * A static counter, so each test in the run logs in with a different number and gets a user
	 * record of its own.
	 */
	private static int phone = 0;
	private ApiServer.User me;
	private ActivityController<PersonalInformationActivity> screen;
	private PersonalInformationActivity info;

	@Before
	public void login() throws Exception {
		Stand.login("1376000000" + (phone++));
		me = Stand.api().user(Global.getInstance().getUserInfo().getId());
		// The avatar tests wait for Global.imageFile to go back to null after an upload, so every
		// test starts with it cleared.
		Global.imageFile = null;
		// The controller is kept so the avatar tests can pause and resume the screen later.
		screen = Robolectric.buildActivity(PersonalInformationActivity.class).setup();
		info = screen.get();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setClass aims the captured intent, extras included, at the expected activity class, so
		// the built activity sees what its starter put in.
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps a row of the area list that shows this text. */
	private static void pick(Activity activity, String item) {
		ListView list = (ListView) activity.findViewById(R.id.location_list);
		// The area list may fill asynchronously, so the lookup waits until it has items.
		Stand.until(() -> list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(list.getAdapter().getItem(i))) {
				// The row view is null here; position and id are both the index.
				list.performItemClick(null, i, i);
				return;
			}
		}
		// Fails the test instead of returning quietly when the text is absent.
		throw new AssertionError(item + " not in the list");
	}

	/** Hands what from finished back to the screen that started it. */
	private static void back(Activity to, Intent started, Activity from) {
		// Delivers RESULT_OK with the finished activity's result intent to the starter's
		// onActivityResult. The result is matched to the intent the starter had started.
		shadowOf(to).receiveResult(started, Activity.RESULT_OK, shadowOf(from).getResultIntent());
	}

	@Test
	public void theNameIsChanged() {
		assertEquals(me.nickname, text(info, R.id.name));
		info.findViewById(R.id.rela_text_name).performClick();
		Intent started = shadowOf(info).getNextStartedActivity();
		InformationEditActivity edit = open(InformationEditActivity.class, started);
		((EditText) edit.findViewById(R.id.editText1)).setText("新名字");
		edit.findViewById(R.id.head_right_txv).performClick();
		// The edit screen finishes only after its save has completed, so the screen is polled
		// instead of checked at once.
		Stand.until(edit::isFinishing);
		back(info, started, edit);
		assertEquals("新名字", text(info, R.id.name));
		assertEquals("新名字", me.nickname);
		// The logged-in user info cached under LOGIN_USER_INFO is parsed back into a UserInfo to
		// show that the cache was updated as well.
		assertEquals("新名字", JSON.parseObject(new CacheManager().get(GlobalConstant.LOGIN_USER_INFO, null), UserInfo.class).getNickname());
	}

	@Test
	public void theAreaIsPickedCountryProvinceCity() {
		// With the in-memory area data cleared, the country list has to come from the cache or the
		// server.
		Global.areaListData = null;
		info.findViewById(R.id.rela_text_region).performClick();
		Intent toCountries = shadowOf(info).getNextStartedActivity();
		LocationSelectActivity countries = open(LocationSelectActivity.class, toCountries);
		pick(countries, "中国");
		Intent toProvinces = shadowOf(countries).getNextStartedActivity();
		ProvinceSelectActivity provinces = open(ProvinceSelectActivity.class, toProvinces);
		// The server's area data holds three provinces for this country.
		assertEquals(3, ((ListView) provinces.findViewById(R.id.location_list)).getAdapter().getCount());
		pick(provinces, "湖北");
		Intent toCities = shadowOf(provinces).getNextStartedActivity();
		CitySelectActivity cities = open(CitySelectActivity.class, toCities);
		assertEquals("武汉", ((ListView) cities.findViewById(R.id.location_list)).getAdapter().getItem(0));
		pick(cities, "宜昌");
		Stand.until(cities::isFinishing);
		// Results go back innermost first, city screen to province screen, then to country screen,
		// then to the info screen, so each screen can pass the pick on to its own starter.
		back(provinces, toCities, cities);
		back(countries, toProvinces, provinces);
		back(info, toCountries, countries);
		// Province and city are joined by a tab character.
		assertEquals("湖北\t宜昌", text(info, R.id.region));
		assertEquals("湖北\t宜昌", me.location);
		assertEquals("湖北\t宜昌", Global.getInstance().getUserInfo().getLocation());
	}

	@Test
	public void theAreaListComesFromMemoryThenTheCacheThenTheServer() {
		// The held map has one country and no provinces. The list shows only that country, which
		// shows that memory is used before the cache or the server.
		LinkedHashMap<String, LinkedHashMap<String, LinkedList<String>>> held = new LinkedHashMap<>();
		held.put("日本", new LinkedHashMap<String, LinkedList<String>>());
		Global.areaListData = held;
		ListView list = (ListView) open(LocationSelectActivity.class, new Intent()).findViewById(R.id.location_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("日本", list.getAdapter().getItem(0));

		Global.areaListData = null;
		// The cache entry has the shape data, then country with provinceData, then province with
		// cityData, which holds a list of city names.
		new CacheManager().creata(GlobalConstant.LOCATION_LIST, null,
				"{\"data\":[{\"country\":\"韩国\",\"provinceData\":[{\"province\":\"首尔\",\"cityData\":[\"首尔\"]}]}]}");
		list = (ListView) open(LocationSelectActivity.class, new Intent()).findViewById(R.id.location_list);
		assertEquals("韩国", list.getAdapter().getItem(0));
		// Loading from the cache also fills Global.areaListData as a nested map from country to
		// province to list of cities.
		assertEquals("首尔", Global.areaListData.get("韩国").get("首尔").getFirst());
	}

	@Test
	public void aPickedImageIsUploadedAsTheAvatar() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		byte[] bytes = "a photo of the phone".getBytes("UTF-8");
		Files.write(photo.toPath(), bytes);
		// The media query answers with one row whose only column is the temp file's path, so the
		// album picker lists exactly that photo.
		RowsProvider.rows = new Object[][] { { photo.getPath() } };
		Robolectric.setupContentProvider(RowsProvider.class, "media");

		// The dialog's second option, index 1, opens the album picker; the camera test below uses
		// index 0.
		info.findViewById(R.id.rela_ImageView_photo).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content)).getChildAt(1).performClick();
		// Tapping the first grid item finishes the picker and leaves the chosen file in
		// Global.imageFile for the info screen.
		TestPicActivity picker = open(TestPicActivity.class, shadowOf(info).getNextStartedActivity());
		((GridView) picker.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		assertTrue(picker.isFinishing());
		assertEquals(photo, Global.imageFile);

		// Pausing and resuming runs the screen's resume path, which handles the pending image. The
		// poll waits for the file to be cleared and for the server to hold an avatar URL.
		screen.pause().resume();
		Stand.until(() -> Global.imageFile == null && !me.avatarUrl.isEmpty());
		assertEquals(me.avatarUrl, Global.getInstance().getUserInfo().getAvatarUrl());
		// Reading the avatar URL returns the exact bytes written, so the file was uploaded
		// unchanged.
		try (InputStream in = new URL(me.avatarUrl).openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
	}

	/** The phone's media store: it scans the file the camera is to write and gives back the file's address. */
	public static class PhoneMedia extends RowsProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	@Test
	public void aPhotoTakenAndCroppedIsUploadedOnce() throws Exception {
		Robolectric.setupContentProvider(PhoneMedia.class, "media");
		// The dialog's first option, index 0, starts the camera for a result.
		info.findViewById(R.id.rela_ImageView_photo).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content)).getChildAt(0).performClick();
		// The camera intent carries EXTRA_OUTPUT, the Uri where the photo is expected; a 300 by
		// 300 JPEG at quality 90 is written to that path.
		Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
		// the camera writes the photo where it was told
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Each result is delivered while the screen is paused and followed by a resume, as when a
		// real activity returns. The first result is the camera's; the second answers the next
		// activity the screen started for a result after the photo.
		screen.pause();
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		screen.resume().pause();
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		screen.resume();
		Stand.until(() -> Global.imageFile == null && !me.avatarUrl.isEmpty());
		// a second upload would report its status again, which the server refuses (a toast)
		long end = System.currentTimeMillis() + 1000;
		// Waits up to one second for any toast, and none must have appeared.
		Stand.until(() -> ShadowToast.shownToastCount() > 0 || System.currentTimeMillis() > end);
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(me.avatarUrl, Global.getInstance().getUserInfo().getAvatarUrl());
	}

	@Test
	public void tappingTheAvatarWithoutOneOpensNothing() {
		// A fresh user has an empty avatar URL.
		assertEquals("", Global.getInstance().getUserInfo().getAvatarUrl());
		info.findViewById(R.id.photo_ImageView).performClick();
		// Null means tapping the empty avatar started no activity.
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void theQrCardReadsBackAsTheUsersShareLink() throws Exception {
		info.findViewById(R.id.rela_text_my_zxing).performClick();
		ZxingBusinessCardActivity card = open(ZxingBusinessCardActivity.class, shadowOf(info).getNextStartedActivity());
		assertEquals(me.nickname, text(card, R.id.zxing_name_tv));
		// The QR bitmap's pixels are copied row by row into an array of width times height ints
		// and decoded with ZXing to get the link text.
		Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.zxing_businesscard_ImageView)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		String prefix = "http://www.share.example/shares?id=";
		assertTrue(link.startsWith(prefix));
		// The part after the prefix converts back to the user's id through IdConversionUtils.toID.
		assertEquals(me.id, IdConversionUtils.toID(link.substring(prefix.length())));
	}
}
