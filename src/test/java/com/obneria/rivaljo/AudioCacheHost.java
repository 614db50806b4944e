package com.obneria.rivaljo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does Android's part for AudioCacheService under Robolectric: creates it, delivers its intents,
 * binds, runs the services that it starts (one instance each) and the AsyncTasks, delivers the
 * broadcasts, and prints and keeps every AudioCache broadcast. main() runs the calls given on the
 * command line (README).
 */
public class AudioCacheHost {
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
	private final Map<Class<?>, ServiceController<? extends Service>> helpers = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<Class<?>, Integer>();
	private final PausedExecutorService asyncTasks = new PausedExecutorService();
	private int startId;

	public AudioCacheHost() {
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
			filter.addAction("com.obneria.rivaljo.AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println(intent.getAction().replace("com.obneria.rivaljo.AudioCache.broadcast.", "") + " " + intent.getExtras());
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	AudioCacheService create() {
		return controller.create().get();
	}

	void start(Intent intent) {
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/** What a bound client gets: the service, reached through the ServiceBinder that onBind returns. */
	AudioCacheService bind() {
		return ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
	}

	void destroy() {
		controller.destroy();
		settle();
		for (ServiceController<? extends Service> helper : helpers.values()) helper.destroy();
	}

	/** Hands each started service a parceled copy of its intent, as Android does. */
	private void runStartedServices() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Parcel parcel = Parcel.obtain();
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			Class<? extends Service> type;
			try {
				type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ServiceController<? extends Service> helper = helpers.get(type);
			if (helper == null) helpers.put(type, helper = Robolectric.buildService(type).create());
			helper.withIntent(copy).startCommand(0, ++startId);
			if (!"com.obneria.rivaljo.FileDownloader.action.CANCEL".equals(intent.getAction())) lastStartIds.put(type, startId);
		}
	}

	/** Whether a started service has an intent that it has not finished with. */
	private boolean busy() {
		for (Map.Entry<Class<?>, Integer> entry : lastStartIds.entrySet()) {
			if (shadowOf(helpers.get(entry.getKey()).get()).getStopSelfId() < entry.getValue()) return true;
		}
		return false;
	}

	/** Runs the main looper, the started services and the AsyncTasks until done holds, for 10 s at most. */
	void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			asyncTasks.runAll();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new IllegalStateException("Timed out");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits until all background work is finished and every broadcast is delivered. */
	void settle() {
		waitFor(() -> !busy() && shadowOf(Looper.getMainLooper()).isIdle() && !asyncTasks.hasQueuedTasks());
	}

	/** The last AudioCache broadcast NAME delivered, or null. */
	Intent broadcast(String name) {
		Intent last = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals("com.obneria.rivaljo.AudioCache.broadcast." + name)) last = intent;
		}
		return last;
	}

	static Intent action(String name) {
		return new Intent("com.obneria.rivaljo.AudioCache.action." + name);
	}

	/** Runs the calls in order; every call but cancelDownload first waits for the work before it. */
	void run(Iterator<String> calls) {
		create();
		AudioCacheService service = bind();
		while (calls.hasNext()) {
			String call = calls.next();
			if (!call.equals("cancelDownload")) settle();
			switch (call) {
			case "START":
				start(action(call));
				break;
			case "DOWNLOAD":
				String url = calls.next();
				start(action(call).putExtra("com.obneria.rivaljo.extra.FROM_URI", url)
						.putExtra("com.obneria.rivaljo.extra.AUTOPLAY", Boolean.parseBoolean(calls.next())));
				// Until the download runs, so that a cancelDownload after it finds it running
				waitFor(() -> service.getStatus(url) != CacheStatus.QUEUED);
				break;
			case "DELETE":
				start(action(call).putExtra("com.obneria.rivaljo.extra.FROM_URI", calls.next()));
				break;
			case "SAVE_CACHE":
			case "LOAD_CACHE":
				start(action(call).putExtra("com.obneria.rivaljo.extra.FILENAME", calls.next()));
				break;
			case "switchCache":
				service.switchCache(calls.next());
				break;
			case "cancelDownload":
				service.cancelDownload(calls.next());
				break;
			case "getStatus":
			case "hasFile":
			case "getFilePath":
				String id = calls.next();
				Object answer = call.equals("getStatus") ? service.getStatus(id) : call.equals("hasFile") ? service.hasFile(id) : service.getFilePath(id);
				System.out.println(call + " " + id + " = " + answer);
				break;
			default:
				throw new IllegalArgumentException("Unknown call: " + call);
			}
		}
		settle();
		destroy();
	}

	/** Robolectric runs only under JUnit: this class is the session, not a test. */
	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void run() {
			new AudioCacheHost().run(Arrays.asList(System.getProperty("audiocache.calls").split(" ")).iterator());
		}
	}

	public static void main(String[] args) {
		System.setProperty("audiocache.calls", String.join(" ", args));
		Result result = new JUnitCore().run(Session.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
