package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.briverel.entity.ImageMessageBody;
import org.briverel.entity.MessageBody;
import org.briverel.entity.MessageType;
import org.briverel.entity.TextMessageBody;
import org.briverel.entity.VoiceMessageBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.android.hbs.beibouchat.Microphone;
import com.android.hbs.beibouchat.RowsProvider;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.widget.SideLetterBar;
import com.android.hbs.beidouchat.im.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import stubs.api.ApiServer;
import stubs.api.PayApi;
import stubs.beidou.Terminal;
import stubs.im.ImServer;

/**
 * Starts the app under Robolectric, its host here, against the stand-in servers: opens the
 * launcher screen, runs the steps given in -Dscript (separated by ';'), and prints what the
 * screen shows after each. The steps are named in the README's Start section. As the device
 * would, it keeps the open screens in a stack (a closed one hands its result to the one below),
 * starts the services the app asks for and tells them of the network, and stands in for the
 * phone's gallery, address book, camera, microphone and player. A dialog that shows is printed and
 * clicked first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Microphone.class, AppStart.Speaker.class, AppStart.Lens.class })
public class AppStart {

	private ApiServer api;
	/** the open screens, the top first, and the request code each was started with */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private final Map<Activity, Integer> requests = new HashMap<Activity, Integer>();
	private String lastPhone;
	private Terminal terminal;
	private Socket elsewhere;
	/** the toasts shown up to the last printout */
	private int toasts;

	@Test
	public void run() throws Exception {
		api = ApiServer.start(ImServer.start());
		terminal = Terminal.get();
		Robolectric.setupContentProvider(Phone.class, "media");
		Robolectric.setupContentProvider(Phone.class, "com.android.contacts");
		// Every source gets the same 2000 ms duration, whatever file it names; a real player reads
		// the length from the media itself.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Application app = RuntimeEnvironment.getApplication();
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		print("start");
		String script = System.getProperty("script", "");
		for (String step : script.split(";")) {
			if (!step.trim().isEmpty() && !screens.isEmpty()) {
				act(step.trim().split(" ", 3));
				settle(300);
				print(step.trim());
			}
		}
	}

	private Activity screen() {
		return screens.peek().get();
	}

	/** Opens the intent's screen over the others, or hands the intent to a singleTop screen on top. */
	private void open(Intent intent, int request) throws Exception {
		if (intent.getComponent() == null) {
			System.out.println("  (to another app: " + intent + ")");
			return;
		}
		// Only a declared singleTop launch mode is honored. Intent flags such as
		// FLAG_ACTIVITY_SINGLE_TOP or FLAG_ACTIVITY_CLEAR_TOP, and the singleTask and
		// singleInstance modes, are ignored, so such a screen opens as a new one on top.
		if (!screens.isEmpty() && screen().getClass().getName().equals(intent.getComponent().getClassName()) && screen()
				.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
			screens.peek().newIntent(intent);
			return;
		}
		if (!screens.isEmpty()) {
			// The screen below is stopped before the new one is created. Android stops it only
			// after the new screen has resumed.
			screens.peek().pause().stop();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		screens.push(Robolectric.buildActivity(type, intent).setup());
		requests.put(screen(), request);
		surfaces(screen().getWindow().getDecorView());
	}

	/** Closes a finished screen; the one below, if it was the top, gets its result and comes back. */
	private void close(ActivityController<? extends Activity> screen) {
		Activity gone = screen.get();
		if (screen != screens.peek()) {
			screens.remove(screen);
			screen.destroy();
			return;
		}
		screens.pop();
		screen.pause();
		if (!screens.isEmpty()) {
			// The result reaches the screen below while it is still stopped, before restart and
			// resume. Android delivers onActivityResult after the screen restarts, just before
			// onResume.
			if (requests.get(gone) >= 0) {
				shadowOf(screen()).receiveResult(gone.getIntent(), shadowOf(gone).getResultCode(),
						shadowOf(gone).getResultIntent());
			}
			screens.peek().restart().resume();
		}
		screen.stop().destroy();
	}

	private View view(String name) {
		int id = screen().getResources().getIdentifier(name, "id", screen().getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
			return dialog.findViewById(id);
		}
		return screen().findViewById(id);
	}

	private ApiServer.User me() {
		return api.users.get(Global.getInstance().getUserInfo().getId());
	}

	private void act(String[] step) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		switch (step[0]) {
		case "type":
			((EditText) view(step[1])).setText(step.length > 2 ? step[2] : "");
			if (step.length > 2 && step[2].matches("1\\d{10}")) {
				lastPhone = step[2];
			}
			break;
		case "code":
			((EditText) view(step[1])).setText(api.codeFor(lastPhone));
			break;
		case "click":
			if (view(step[1]).isEnabled()) {
				view(step[1]).performClick();
			} else {
				System.out.println("  " + step[1] + " is disabled: nothing happens");
			}
			break;
		case "item":
		case "swipe":
			AbsListView list = (AbsListView) view(step[1]);
			int n = Integer.parseInt(step[2]);
			if (list.getChildAt(n - list.getFirstVisiblePosition()) == null) {
				list.setSelection(n);
				settle(100);
			}
			View row = list.getChildAt(n - list.getFirstVisiblePosition());
			float x = step[0].equals("item") ? row.getLeft() + row.getWidth() / 2f : list.getWidth() - 40;
			touch(list, x, row.getTop() + row.getHeight() / 2f, step[0].equals("item") ? 0 : 80 - list.getWidth(), 0, 30);
			break;
		case "pull":
			View pulled = view(step[1]);
			touch(pulled, pulled.getWidth() / 2f, 10, 0, screen().getWindow().getDecorView().getHeight(), 30);
			break;
		case "letter":
			View bar = view(step[1]);
			float cell = bar.getHeight() / (float) SideLetterBar.LETTERS.length;
			touch(bar, bar.getWidth() / 2f, cell * (Arrays.asList(SideLetterBar.LETTERS).indexOf(step[2]) + 0.5f), 0, 0, 30);
			break;
		case "hold":
			View held = view(step[1]);
			touch(held, held.getWidth() / 2f, held.getHeight() / 2f, 0, 0, Long.parseLong(step[2]));
			break;
		case "back":
			screen().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			screen().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		case "wait":
			settle(Long.parseLong(step[1]));
			break;
		case "wifi":
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(null);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			settle(300);
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
			shadowOf(cm).setActiveNetworkInfo(wifi);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			break;
		case "terminal":
			terminal.say(Integer.parseInt(me().id.replace("#bdxx", "")), step[1] + (step.length > 2 ? " " + step[2] : ""));
			break;
		case "open":
			open(new Intent().setClassName(screen(), "com.android.hbs.beibouchat." + step[1]), -1);
			break;
		case "photo":
			File photo = File.createTempFile("photo", ".jpg");
			Files.write(photo.toPath(), picture(step[1]));
			Phone.rows("media").add(0, new Object[] { photo.getPath() });
			break;
		case "contact":
			Phone.rows("com.android.contacts").add(new Object[] { step[1], step[2] });
			break;
		case "scan":
			Camera.Parameters parameters = Lens.previewing.camera.getParameters();
			parameters.setPreviewSize(200, 200);
			Lens.previewing.camera.setParameters(parameters);
			Lens.previewing.invokePreviewCallback(frame(step[1] + (step.length > 2 ? " " + step[2] : ""), 200));
			break;
		case "user":
			api.register(step[1]).nickname = step[2];
			break;
		case "befriend":
			api.befriend(api.byPhone(step[1]), me());
			TextMessageBody added = new TextMessageBody();
			added.setMessage(app.getString(R.string.message_my_text) + api.byPhone(step[1]).nickname
					+ app.getString(R.string.message_addfriend_text));
			say(step[1], added, MessageType.TXT);
			break;
		case "say":
			TextMessageBody text = new TextMessageBody();
			text.setMessage(step[2]);
			say(step[1], text, MessageType.TXT);
			break;
		case "picture":
			ImageMessageBody image = new ImageMessageBody();
			byte[] data = picture("blue");
			image.setImageUrl(stored(data, ".jpg"));
			image.setWidth(100);
			image.setHeight(100);
			image.setSizeKB(String.valueOf(data.length / 1024));
			say(step[1], image, MessageType.IMAGE);
			break;
		case "voice":
			VoiceMessageBody voice = new VoiceMessageBody();
			voice.setVoiceUrl(stored(Microphone.SOUND, ".amr"));
			voice.setVoiceSec(2);
			say(step[1], voice, MessageType.VOICE);
			break;
		case "elsewhere":
			elsewhere = new Socket(ImServer.HOST, ImServer.MESSAGE_PORT);
			byte[] login = ("{\"cmd\":\"send_client_id\",\"obj\":[\"" + me().id + "\"]}")
					.getBytes(StandardCharsets.UTF_8);
			DataOutputStream out = new DataOutputStream(elsewhere.getOutputStream());
			out.writeShort(login.length);
			out.write(login);
			out.flush();
			break;
		case "charge":
			PayApi.spend(me(), "北斗消息", step[1]);
			break;
		default:
			System.out.println("unknown step: " + step[0]);
		}
	}

	/** The user of the phone sends the login user a message over IM, with the body the SDK sends. */
	private void say(String phone, MessageBody body, MessageType type) {
		body.setType(type);
		body.setFromUser(api.byPhone(phone).id);
		body.setToUser(me().id);
		api.im.sendP2P(body.getFromUser(), body.getToUser(), body.toJSON());
	}

	/** Keeps the file in the IM stand-in's file store; returns its URL there. */
	private String stored(byte[] data, String extension) {
		return "http://" + ImServer.HOST + ":" + ImServer.UPLOAD_PORT + "/files/" + api.im.keep(data) + extension;
	}

	/** A finger on the view: down at (x, y), moved dx across and dy down, up after ms. */
	private static void touch(View view, float x, float y, float dx, float dy, long ms) {
		long t = SystemClock.uptimeMillis();
		// A real finger sends many moves. Here there are just a down, two moves and an up: at
		// times t, t+ms/3, t+2ms/3 and t+ms, at offsets 0, half, full and full.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t + ms * i / 3 - SystemClock.uptimeMillis()));
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			MotionEvent event = MotionEvent.obtain(t, t + ms * i / 3, action, x + dx * Math.min(i, 2) / 2, y + dy * Math.min(i, 2) / 2, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** A JPEG of one color, as the phone's camera takes pictures. */
	private static byte[] picture(String color) {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.parseColor(color));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A camera frame (NV21) showing the text as a QR code. */
	private static byte[] frame(String text, int size) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		byte[] frame = new byte[size * size * 3 / 2];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) (i >= size * size ? 128 : code.get(i % size, i / size) ? 0 : 255);
		}
		return frame;
	}

	/** Creates the surfaces the screen shows, as the device does for a SurfaceView that shows. */
	private static void surfaces(View view) {
		if (view instanceof SurfaceView) {
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(((SurfaceView) view).getHolder());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				surfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Runs the main looper for a while, following the screens and services the app starts and closes. */
	private void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		Application app = RuntimeEnvironment.getApplication();
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Only starts made from the top screen are followed, one per tick. A start from the
			// application context or from a screen below is not opened, as a device would open it.
			ShadowActivity.IntentForResult started = shadowOf(screen()).getNextStartedActivityForResult();
			if (started != null) {
				open(started.intent, started.requestCode);
			}
			for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
				if (screen.get().isFinishing()) {
					close(screen);
				}
			}
			// Each start builds and creates a new service instance with start id 1. Android reuses
			// a running service and numbers its starts.
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				@SuppressWarnings("unchecked")
				Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class
						.forName(service.getComponent().getClassName());
				Robolectric.buildService(type, service).create().startCommand(0, 1);
				// A device hands a newly registered receiver the sticky connectivity broadcast.
				// Here it is sent again after each service start instead.
				app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end && !screens.isEmpty());
	}

	private void print(String step) {
		if (screens.isEmpty()) {
			System.out.println("== " + step + " -> no screen: the app has closed");
			return;
		}
		StringBuilder out = new StringBuilder("== " + step + " -> " + screen().getClass().getSimpleName() + "\n");
		texts(screen().getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("  dialog:\n");
			texts(dialog.getWindow().getDecorView(), out);
		}
		if (ShadowToast.shownToastCount() > toasts) {
			out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		toasts = ShadowToast.shownToastCount();
		for (String source : Speaker.played) {
			out.append("  (playing ").append(source).append(")\n");
		}
		Speaker.played.clear();
		System.out.print(out);
	}

	private void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() != null ? "(" + text.getHint() + ")" : "";
			if (!shown.isEmpty()) {
				String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
				out.append("  ").append(id.isEmpty() ? "" : id + ": ").append(shown).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The phone's camera: the one that last started its preview is shown what `scan` asks for. */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		static Lens previewing;
		@RealObject
		Camera camera;

		/**
		 * A real camera feeds every preview frame to its callback while the preview runs. Here a
		 * frame arrives only when a scan step hands one to the last camera that started its
		 * preview.
		 */
		@Implementation
		protected void startPreview() {
			super.startPreview();
			previewing = this;
		}
	}

	/** The phone's player: it plays any source, and keeps what started for the printout. */
	@Implements(MediaPlayer.class)
	public static class Speaker extends ShadowMediaPlayer {
		static final List<String> played = new ArrayList<String>();
		private String source;

		@Implementation
		protected void setDataSource(String path) throws IOException {
			super.setDataSource(path);
			source = path;
		}

		@Implementation
		protected void start() {
			super.start();
			played.add(source);
		}
	}

	/** The phone's address book and gallery: the tests' provider, answering with the rows kept for its authority. */
	public static class Phone extends RowsProvider {
		private static final Map<String, List<Object[]>> rows = new HashMap<String, List<Object[]>>();

		static List<Object[]> rows(String authority) {
			return rows.computeIfAbsent(authority, a -> new ArrayList<Object[]>());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : rows(uri.getAuthority())) {
				cursor.addRow(row);
			}
			return cursor;
		}
	}
}
