/*
 * Starts the app's shared services and posts a system notification for each new chat message. In
 * onCreate it records itself as the static instance, then initialises DhDB and CacheManager with
 * itself as context, then creates the one HbsNotifier. getInstance returns null until onCreate has
 * run. onNewMsg reads the user's setting from Global and the sender's nick from
 * FriendsListManager, so both must be loaded first.
 */
package com.android.hbs.beibouchat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.MainActivity;
import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.im.model.TextMessageBody;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.cache.CacheManager;
import com.yolanda.db.DhDB;

/**
 * The app: opens its store and cache, and tells the user of new messages.
 */
public class Application extends android.app.Application {

	private static Application instance;

	private HbsNotifier hbsNotifier;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		DhDB.initialize(this);
		CacheManager.initialize(this);
		hbsNotifier = new HbsNotifier();
	}

	public static Application getInstance() {
		return instance;
	}

	public HbsNotifier getHbsNotifier() {
		return hbsNotifier;
	}

	/**
	 * Posts a notification for each new message, unless the user turned them off
	 * (isReceivedInfo "0"); a tap opens the main screen.
	 */
	public class HbsNotifier {

		/**
		 * Used both as the notification id and as the PendingIntent request code, so each new
		 * message replaces the previous notification instead of adding another.
		 */
		private static final int NOTIFY_ID = 1;

		public void onNewMsg(IMMessage message) {
			String receive = Global.getInstance().getUserInfo().getIsReceivedInfo();
			if ("0".equals(receive)) {
				return;
			}
			String text;
			// Pictures and voices get a fixed label; every other type is cast to TextMessageBody.
			switch (message.getType()) {
			case IMAGE:
				text = getString(R.string.picture);
				break;
			case VOICE:
				text = getString(R.string.voice);
				break;
			default:
				text = ((TextMessageBody) message.getBody()).getMessage();
				break;
			}
			Intent intent = new Intent(Application.this, MainActivity.class);
			// Needed because the activity is started from the application context, which has no
			// task of its own.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(Application.this)
					.setSmallIcon(R.drawable.im_ic_launcher)
					.setTicker(text)
					.setContentTitle(FriendsListManager.getInstance().getUser(message.getReceipt()).getToNick())
					.setContentText(text)
					.setAutoCancel(true)
					.setDefaults(android.app.Notification.DEFAULT_SOUND)
					.setContentIntent(PendingIntent.getActivity(Application.this, NOTIFY_ID, intent,
							PendingIntent.FLAG_IMMUTABLE));
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID,
					builder.getNotification());
		}
	}
}
