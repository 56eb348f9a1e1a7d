package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.android.hbs.beibouchat.global.Global;

import stubs.api.ApiServer;
import stubs.beidou.Terminal;
import stubs.im.ImServer;

/**
 * Starts the app under Robolectric, its host here, against the stand-in servers: opens the
 * launcher screen, runs the steps given in -Dscript (separated by ';'), and prints what the
 * screen shows after each. Steps: "type ID TEXT", "click ID" (an id name of R.id), "code ID"
 * (types the code the API stand-in sent to the phone typed last), "back", "wait MS", "wifi" (the
 * network becomes Wi-Fi, where the BeiDou terminal stand-in is), "terminal LINE" (the terminal
 * sends a frame to the login user, see Terminal.say), "open CLASS" (opens a screen by its class
 * name under com.android.hbs.beibouchat). As the device would, it starts the services the app
 * asks for and tells them of the network. A dialog that shows is printed and clicked first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private ApiServer api;
	private Activity screen;
	private String lastPhone;
	private Terminal terminal;

	@Test
	public void run() throws Exception {
		api = ApiServer.start(ImServer.start());
		terminal = Terminal.get();
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		screen = open(launcher);
		print("start");
		String script = System.getProperty("script", "");
		for (String step : script.split(";")) {
			if (!step.trim().isEmpty()) {
				act(step.trim().split(" ", 3));
				settle(300);
				print(step.trim());
			}
		}
	}

	private Activity open(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private View view(String name) {
		int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
			return dialog.findViewById(id);
		}
		return screen.findViewById(id);
	}

	private void act(String[] step) throws Exception {
		switch (step[0]) {
		case "type":
			((EditText) view(step[1])).setText(step[2]);
			if (step[2].matches("1\\d{10}")) {
				lastPhone = step[2];
			}
			break;
		case "code":
			((EditText) view(step[1])).setText(api.codeFor(lastPhone));
			break;
		case "click":
			view(step[1]).performClick();
			break;
		case "back":
			screen.onBackPressed();
			break;
		case "wait":
			settle(Long.parseLong(step[1]));
			break;
		case "wifi":
			Application app = RuntimeEnvironment.getApplication();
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
			terminal.say(Integer.parseInt(Global.getInstance().getUserInfo().getId().replace("#bdxx", "")),
					step[1] + (step.length > 2 ? " " + step[2] : ""));
			break;
		case "open":
			screen = open(new Intent().setClassName(screen, "com.android.hbs.beibouchat." + step[1]));
			break;
		default:
			System.out.println("unknown step: " + step[0]);
		}
	}

	/** Runs the main looper for a while, following the screens and services the app starts. */
	private void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		Application app = RuntimeEnvironment.getApplication();
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent started = shadowOf(screen).getNextStartedActivity();
			if (started != null) {
				screen = open(started);
			}
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				@SuppressWarnings("unchecked")
				Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class
						.forName(service.getComponent().getClassName());
				Robolectric.buildService(type, service).create().startCommand(0, 1);
				app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	private void print(String step) {
		StringBuilder out = new StringBuilder("== " + step + " -> " + screen.getClass().getSimpleName() + "\n");
		texts(screen.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("  dialog:\n");
			texts(dialog.getWindow().getDecorView(), out);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		System.out.print(out);
	}

	private void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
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
}
