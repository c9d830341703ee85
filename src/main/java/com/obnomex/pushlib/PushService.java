/*
 * Base Firebase messaging service that turns incoming data messages into notifications and hands
 * them to the app. A message is first forwarded to any extra service registered for its sender.
 * Then the text, sound flag and optional image URL are taken from the payload, and
 * processPushAction gets a chance to handle it. Only when the app is not active and no action
 * handled the message is a notification posted, and its tap intent opens the main activity with
 * the payload copied into extras. Tokens from startService and onNewToken both go to PushManager,
 * if initialized, and to App. The notification channels are shared statics created lazily, which
 * needs the NotificationManager that onCreate stores.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.push.BaseFirebaseMessagingService;
import com.obnomex.util.FLog;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public abstract class PushService extends BaseFirebaseMessagingService {
	private static final boolean DBG = false;
	public static final String ACTION_DEEPLINK = "deeplink";
	/**
	 * Pushes carrying an action JSON use this id and all others use NOTIFICATION_ID, so a new push
	 * replaces the earlier notification of the same kind.
	 */
	public static int ACTION_PUSH_NOTIFICATION_ID = 123;
	public static int NOTIFICATION_ID = 124;

	/**
	 * Marker extras put on tap intents built from a push, read by isPushOriginatedIntent and
	 * removed by clearPushOriginatedDateFromIntent.
	 */
	public final static String EXTRA_IS_PUSH_ORIGINATED_INTENT = "extraIsPushOriginatedIntent";
	public final static String EXTRA_NOTIFICATION_DISPLAYED_TITLE = "extraNotificationDisplayedTitle";
	public final static String EXTRA_NOTIFICATION_DISPLAYED_MESSAGE = "extraNotificationDisplayedMessage";

	/**
	 * Maps a sender value, as returned by RemoteMessage.getFrom, to the service class its messages
	 * are also forwarded to.
	 */
	private static Hashtable<String, Class<?>> mAdditionalGcmListenerServices = new Hashtable<String, Class<?>>();

	// notification channels
	public static final String CHANNEL_ID_DEFAULT = "my_channel_01";
	public static final String CHANNEL_ID_SILENT = "my_channel_02";
	/**
	 * Shared static state: mNotificationManager is set in onCreate, and the channel getters only
	 * create channels once it is set.
	 */
	protected static NotificationChannel mChannel;
	protected static NotificationChannel mSilentChannel;
	protected static NotificationManager mNotificationManager;

	public static final String EXTRA_MESSAGE = "message";
	public static final String TAG = "PushService";

	/**
	 * A later registration for the same key replaces the earlier class.
	 */
	public static void addGcmListenerService(String key, Class<?> serviceClass) {
		mAdditionalGcmListenerServices.put(key, serviceClass);
	}



	/**
	 * Fetches the current token asynchronously; an unsuccessful task is dropped without retry, and
	 * exceptions thrown while setting up the request are only logged.
	 */
	public static void startService(Context context) {


		try {
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
				if (!task.isSuccessful()) {
					return;
				}

				// Get new FCM registration token
				String token = task.getResult();

				if (PushManager.get() != null) {
					PushManager.get().registerForPushes(token);
				}
				App.get().onPushTokenReceived(token);
			});
        }catch (Throwable t){
            Log.e(TAG, "startServiceFailed!", t);
        }
	}

	public static void stopService(Context context) {
		
	}

	/**
	 * Cancels the regular push notification shown by this PushService
	 * 
	 * @param context
	 */
	public static void cancelAllNotifications(Context context) {
		// Cancels only NOTIFICATION_ID; a notification posted under ACTION_PUSH_NOTIFICATION_ID
		// stays.
		NotificationManager mgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(PushService.NOTIFICATION_ID);
	}

	private Bitmap mApplicationIcon;

	public abstract boolean shouldReloadContent(boolean pushPayloadIsAvailable);

	/**
	 * When true, onMessageReceived posts no notification and does not call
	 * notifyApplicationAboutPush.
	 */
	public abstract boolean isApplicationActive();

	public abstract String getApplicationName(Context context);

	/**
	 * Called only while the app is inactive and no action was processed; msg can be null or empty
	 * here.
	 */
	public abstract void notifyApplicationAboutPush(String msg,
			Map<String, String> bundle);

	public abstract Class<?> getMainActivityClass();

	public abstract int getApplicationIcon();

	public abstract int getPushNotificationIcon();

	

	/**
	 * Callback to the App signaling it should react to the push Payload Action
	 * 
	 * @param data
	 * @return true if push action was processed
	 */
	public boolean processPushAction(Map<String, String> data) {
		// A true result suppresses both the notification and notifyApplicationAboutPush.
		if (AutoDownloadService.processPush(data))
			return true;
		return false;
	}

	/**
	 * Null means there is no default text, so onMessageReceived falls back to the "apps" payload.
	 */
	protected String getDefaultPushMsg() {
		return null;
	}

	/**
	 * Strips the three marker extras so the same intent is not treated as push-originated again.
	 */
	public static void clearPushOriginatedDateFromIntent(Intent intent) {
		if (intent != null) {
			intent.removeExtra(EXTRA_IS_PUSH_ORIGINATED_INTENT);
			intent.removeExtra(EXTRA_NOTIFICATION_DISPLAYED_TITLE);
			intent.removeExtra(EXTRA_NOTIFICATION_DISPLAYED_MESSAGE);
		}
	}

	public static boolean isPushOriginatedIntent(Intent intent) {
					
		if (intent != null) {
			return intent.getBooleanExtra(EXTRA_IS_PUSH_ORIGINATED_INTENT,
					false);
		}
		
		return false;
	}

	/**
	 * Decoded on first use and cached for this service instance.
	 */
	protected Bitmap getApplicationIconBitmap() {
		if (mApplicationIcon == null) {
			mApplicationIcon = BitmapFactory.decodeResource(App.get().getResources(),
					getApplicationIcon());
		}
		return mApplicationIcon;
	}

	/**
	 * An action JSON with a "deeplink" string turns the intent into ACTION_VIEW with that string
	 * parsed as its data; otherwise it simply targets the main activity.
	 */
	public Intent getStartupActivityIntent(Context context, Map<String, String> data) {
		
		Intent i = new Intent(context, getMainActivityClass());
		
		JSONObject action = getActionJSONObject(data);
		
		if (action != null) {
			String deepLink = action.optString(ACTION_DEEPLINK, null);
			if (deepLink != null) {
				i.setAction(Intent.ACTION_VIEW);
				i.setData(Uri.parse(deepLink));
			}
		}

		return i;
	}

	/**
	 * A missing map or key, or text that is not valid JSON, is caught and yields null.
	 */
	public static JSONObject getActionJSONObject(Map<String, String> data) {
		try {
			String action = data.get("acction");
			return new JSONObject(action);
		} catch (Throwable t) {
		}

		return null;
	}


	public static String getDefaultAppNotificationChannelId()
	{
		return getDefaultAppNotificationChannelId(null);
	}

	/**
	 * From API 26 on it reuses the cached channel, creates the high-importance default channel
	 * once a manager is available, and without one returns only the id. Older versions have no
	 * channels, so a fixed id is returned.
	 */
	public static String getDefaultAppNotificationChannelId(NotificationManager nm)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (nm == null)
				nm = mNotificationManager;

			if (mChannel != null)
				return mChannel.getId();

			if (nm == null)
				return CHANNEL_ID_DEFAULT;

			// create the channel on first use
			mChannel = new NotificationChannel(CHANNEL_ID_DEFAULT, "General messages", NotificationManager.IMPORTANCE_HIGH);
			mChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
			mChannel.enableLights(true);
			mChannel.enableVibration(true);
			nm.createNotificationChannel(mChannel);
			return mChannel.getId();

		}
		else
		{
			return "miscellaneous";
		}
	}

	/**
	 * Same lazy pattern, but it uses only the stored manager, and the channel has no sound, no
	 * vibration and no badge.
	 */
	public static String getSilentAppNotificationChannelId()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (mSilentChannel != null)
				return mSilentChannel.getId();

			if (mNotificationManager == null)
				return CHANNEL_ID_SILENT;

			// create the channel on first use
			mSilentChannel = new NotificationChannel(CHANNEL_ID_SILENT, "Silent messages", NotificationManager.IMPORTANCE_DEFAULT);
			mSilentChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
			mSilentChannel.enableLights(true);
			mSilentChannel.setSound(null, null);
			mSilentChannel.setShowBadge(false);
			mSilentChannel.enableVibration(false);
			mNotificationManager.createNotificationChannel(mSilentChannel);
			return mSilentChannel.getId();

		}
		else
		{
			return "miscellaneous";
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any channel creation or displayNotification, which use this field
		// directly.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}


	@Override
	@RequiresApi(api = Build.VERSION_CODES.M)
	public void onMessageReceived(RemoteMessage remoteMessage) {

		if(!C.IS_LIVE_BUILD){
			FLog.log(TAG, "PushService.onMessageReceivedwith: from="
					+ remoteMessage.getFrom() + "\nwith data=" + remoteMessage.getData().toString());
		}
		
		
		
		try {
			// Forwarding happens in addition to the normal handling below, not instead of it.
			Class<?> additionalServiceClass = mAdditionalGcmListenerServices
					.get(remoteMessage.getFrom());
			if (additionalServiceClass != null) {
				// Additional service handling required
				Bundle extras = new Bundle();
				Iterator<Map.Entry<String, String>> it = remoteMessage.getData().entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> pairs = it.next();
					extras.putString(pairs.getKey(), pairs.getValue());
				}
				// Set after the payload copy, so it overwrites any payload key named "from".
				extras.putString("from", remoteMessage.getFrom());
				
				final Intent intent = new Intent();
				intent.putExtras(extras);
				intent.setAction("com.google.android.c2dm.intent.RECEIVE");

				ComponentName comp = new ComponentName(App.get(),
						additionalServiceClass);
				intent.setComponent(comp);
				App.get().startService(intent);

				
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		// The "message" payload key is the primary text.
		String msg = remoteMessage.getData().get(EXTRA_MESSAGE);
		// calculate sound
		boolean playSound = true;
		try {
			int soundParam = Integer.parseInt(remoteMessage.getData().get("sound"));
			if (soundParam == 0){
				playSound = false;
			}

		} catch (Throwable t) {
		}

		// media
		String url = null;
		try {
			url = remoteMessage.getData().get("media-url");
		} catch (Throwable t) {
		}
		// /media
		if (msg == null || msg.length() == 0) {
			msg = getDefaultPushMsg();
		}

		if (msg == null) {
			// fallback to the "apps" payload
			String payload = remoteMessage.getData().get("apps");
			try {
				JSONObject object = new JSONObject(payload);
				// optString gives "" when "alert" is missing, so msg becomes empty rather than
				// null and a notification is still posted.
				msg = object.optString("alert");
				int contentAvailable = object.optInt("content-available", 0);
			} catch (Throwable t) {
			}
		}
		
		JSONObject action = getActionJSONObject(remoteMessage.getData());

		// Runs before the activity check, so actions are processed even while the app is active.
		boolean actionProcessed = processPushAction(remoteMessage.getData());

		if (!isApplicationActive() && !actionProcessed) {
			// app is not active - raise notification

			if (msg != null) {
				try {
					String title = getApplicationName(App.get());
					String ticker = title != null ? title + ": " + msg : msg;

					// The fixed request code with FLAG_UPDATE_CURRENT makes pushes whose intents
					// match in target, action and data share one PendingIntent, with its extras
					// replaced by the newest push.
					int requestCode = -1;

					Intent notificationIntent = getStartupActivityIntent(App.get(), remoteMessage.getData());
					// Every payload pair is copied as a string extra.
					Iterator<Map.Entry<String, String>> it = remoteMessage.getData().entrySet()
							.iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> pairs = it.next();
						notificationIntent.putExtra(pairs.getKey(), pairs.getValue());
					}

					notificationIntent.putExtra(EXTRA_IS_PUSH_ORIGINATED_INTENT,
							true);
					notificationIntent.putExtra(EXTRA_NOTIFICATION_DISPLAYED_TITLE,
							title);
					notificationIntent.putExtra(EXTRA_NOTIFICATION_DISPLAYED_MESSAGE,
							msg);
					// FLAG_IMMUTABLE satisfies the explicit-mutability rule of newer Android
					// versions.
					PendingIntent contentIntent = PendingIntent.getActivity(
							App.get(), requestCode, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);



					// Channel settings control sound from API 26 on; the setDefaults calls below
					// cover older versions.
					String notificationChannelId = !playSound ? getSilentAppNotificationChannelId()
							: getDefaultAppNotificationChannelId();

					int notification_id = NOTIFICATION_ID;
					if (action != null) {
						notification_id = ACTION_PUSH_NOTIFICATION_ID;
					}

					final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
							App.get(), notificationChannelId);
						notificationBuilder.setWhen(System.currentTimeMillis());
					notificationBuilder.setAutoCancel(true);

					if (!playSound) {
						notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
						notificationBuilder.setSound(null);
					} else {
						notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
								| Notification.DEFAULT_LIGHTS);
					}

					notificationBuilder.setTicker(ticker);
					notificationBuilder.setContentTitle(title);
					notificationBuilder.setContentText(msg);
					notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
					notificationBuilder.setContentIntent(contentIntent);
					notificationBuilder.setSmallIcon(getPushNotificationIcon());

					// Final copy of the id for use inside the Glide callbacks.
					final int targetId = notification_id;

					// With a media-url, the notification is posted only when the image load ends,
					// without the image if the load fails or is cleared. An empty URL posts it at
					// once.
					if(url != null && url.length() > 0){
						Glide.with(App.get().getApplicationContext()).asBitmap().load(url)
								.signature(new ObjectKey(url))
								.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
								.into(new CustomTarget<Bitmap>(){
									@Override
									public void onLoadCleared(@Nullable Drawable placeholder) {
										displayNotification(notificationBuilder.build(), targetId);
									}

									@Override
									public void onLoadFailed(@Nullable Drawable errorDrawable) {
										displayNotification(notificationBuilder.build(), targetId);
									}

									@Override
									public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
										// The expanded picture view hides the large icon, while
										// the collapsed view shows the image as the large icon.
										notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource).bigLargeIcon(null));
										notificationBuilder.setLargeIcon(resource);
										displayNotification(notificationBuilder.build() ,targetId);
									}
								});
					}else{
						displayNotification(notificationBuilder.build(), notification_id);
					}

				} catch (Exception e) {
					Log.e(TAG, "Error showing push notification!", e);
				}
			}

			notifyApplicationAboutPush(msg, remoteMessage.getData());

		}

	}

	/**
	 * Needs onCreate to have set mNotificationManager.
	 */
	private void displayNotification(Notification notification, int notification_id){

		mNotificationManager.notify(notification_id, notification);

	}

	/**
	 * Follows the same token path as startService, so a refreshed token is registered again.
	 */
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		if (PushManager.get() != null) {
			PushManager.get().registerForPushes(token);
		}
		App.get().onPushTokenReceived(token);
	}
}
