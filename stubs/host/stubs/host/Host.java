package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Stands in for Android's system (the activity manager) on a device, which Robolectric leaves out:
 * it starts the activities and services the app asks for (each IntentService's onHandleIntent on
 * that service's own worker thread), keeps the activities in one back stack, hands results back to
 * the activity that asked, and runs the main looper in real time. The Application is the one
 * Robolectric creates from the manifest. Each screen that settles is printed (activity, title,
 * visible text, dialogs included) and saved as a PNG under target/screens/ (drawn with
 * Robolectric's NATIVE graphics mode).
 */
public class Host {
	private static final long SETTLE_MS = 400;

	private final Application app = RuntimeEnvironment.getApplication();
	private final long idleMillis;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Set<Activity> resumed = new HashSet<>();
	private final Set<Activity> stopped = new HashSet<>();
	/** An activity started for a result, and the activity and request code to hand it to. */
	private final Map<Activity, Object[]> resultTo = new HashMap<>();
	private final Map<Class<?>, ExecutorService> serviceThreads = new HashMap<>();
	private final Queue<ServiceController<?>> finishedServices = new ConcurrentLinkedQueue<>();
	private final AtomicInteger runningServices = new AtomicInteger();
	private volatile Throwable serviceFailure;
	private long clock = System.currentTimeMillis();
	private String seen = "";
	private long seenSince;
	private String shown = "";
	private int screens;
	private int toasts;
	private int downloads;
	private Bitmap frame;
	/** The activity and intent of the last request for a result that nothing here handles (a picker, the camera). */
	private Object[] unhandled;
	/** The intents no activity of the app handles, which a device hands to its other apps (calendar, browser, dialer). */
	public final List<Intent> outside = new ArrayList<>();
	/** The WebViews whose pages the host, as the web engine, has loaded. */
	private final Set<View> webViews = new HashSet<>();

	/** idleMillis: how long nothing may happen before the app counts as idle. */
	public Host(long idleMillis) {
		this.idleMillis = idleMillis;
		File[] old = new File("target/screens").listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
	}

	/** Starts the manifest's launcher activity, as the home screen does, and runs until idle. */
	public Activity launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the activity that handles the intent (a deep link, say) and runs until idle. */
	public Activity start(Intent intent) {
		startActivity(intent, -1);
		idle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the app until nothing has happened for idleMillis. */
	public void idle() {
		run(() -> false, true);
	}

	/** Runs the app until the screen shows the text; fails after timeoutMillis. */
	public void waitFor(String text, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		run(() -> {
			if (find(text) != null) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("\"" + text + "\" did not show; the screen is:\n" + screen());
			}
			return false;
		}, false);
	}

	/** Taps the view showing this text or content description (dialogs first), then runs until idle. */
	public void click(String text) {
		View view = find(text);
		if (view == null) {
			throw new AssertionError("No \"" + text + "\" to tap; the screen is:\n" + screen());
		}
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView && !v.isClickable()) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				break;
			}
			if (v.isClickable()) {
				v.performClick();
				break;
			}
		}
		idle();
	}

	/** The Back key: it closes the top dialog, or goes to the top activity. */
	public void back() {
		List<Dialog> dialogs = dialogs();
		if (dialogs.isEmpty()) {
			top().onBackPressed();
		} else {
			dialogs.get(dialogs.size() - 1).onBackPressed();
		}
		idle();
	}

	/** The top activity's name, title and visible text, then each dialog's. */
	public String screen() {
		Activity top = top();
		if (top == null) {
			return "(no activity)";
		}
		StringBuilder sb = new StringBuilder(top.getClass().getSimpleName()).append(" \"").append(top.getTitle()).append("\"\n");
		text(top.getWindow().getDecorView(), sb);
		for (Dialog dialog : dialogs()) {
			sb.append("[dialog]\n");
			text(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private void run(BooleanSupplier done, boolean untilIdle) {
		long quietSince = System.currentTimeMillis();
		while (!done.getAsBoolean()) {
			if (step()) {
				quietSince = System.currentTimeMillis();
			} else if (untilIdle && System.currentTimeMillis() - quietSince > idleMillis) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** One turn of the system: the main looper, then what the app asked for. True if anything happened. */
	private boolean step() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
		clock = now;
		if (serviceFailure != null) {
			throw new AssertionError("A service failed", serviceFailure);
		}
		boolean busy = runningServices.get() > 0;
		for (ServiceController<?> service; (service = finishedServices.poll()) != null; busy = true) {
			service.destroy();
		}
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; busy = true) {
			startService(service);
		}
		// Robolectric hands out the started activities last first.
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			ShadowActivity.IntentForResult request = top() == null ? null : shadowOf(top()).getNextStartedActivityForResult();
			started.add(0, request != null ? request : new ShadowActivity.IntentForResult(intent, -1));
		}
		for (ShadowActivity.IntentForResult request : started) {
			startActivity(request.intent, request.requestCode);
			busy = true;
		}
		for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
			if (controller.get().isFinishing()) {
				finish(controller);
				busy = true;
			}
		}
		busy |= download();
		for (; toasts < ShadowToast.shownToastCount(); toasts++) {
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
		busy |= top() != null && loadPages(top().getWindow().getDecorView());
		draw();
		String screen = screen();
		if (!screen.equals(seen)) {
			seen = screen;
			seenSince = now;
			return true;
		}
		if (now - seenSince >= SETTLE_MS) {
			flush();
		}
		return busy;
	}

	/** Prints and saves the screen, unless it is the one shown last. */
	private void flush() {
		String screen = screen();
		if (top() != null && !screen.equals(shown)) {
			shown = screen;
			save(screen, draw());
		}
	}

	private void startActivity(Intent intent, int requestCode) {
		ComponentName component = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(app.getPackageManager());
		if (component == null) {
			System.out.println("[host] nothing on this device handles " + intent);
			outside.add(intent);
			unhandled = requestCode >= 0 ? new Object[]{top(), intent} : unhandled;
			return;
		}
		flush();
		ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		ActivityController<? extends Activity> controller;
		try {
			controller = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		Activity activity = controller.get();
		if (requestCode >= 0 && previous != null) {
			resultTo.put(activity, new Object[]{previous.get(), requestCode});
		}
		if (previous != null) {
			pause(previous);
		}
		stack.add(controller);
		shadowOf(activity).setIsTaskRoot(stack.size() == 1);
		controller.create();
		if (!activity.isFinishing()) {
			controller.start().postCreate(null);
			resume(controller);
			controller.visible();
			if (previous != null) {
				stop(previous);
			}
		} else {
			// Finished in onCreate: it is destroyed without being started or stopped.
			stopped.add(activity);
		}
	}

	private void finish(ActivityController<? extends Activity> controller) {
		flush();
		Activity activity = controller.get();
		stack.remove(controller);
		pause(controller);
		Object[] requester = resultTo.remove(activity);
		if (requester != null && !((Activity) requester[0]).isFinishing()) {
			shadowOf((Activity) requester[0]).callOnActivityResult((Integer) requester[1], shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		}
		if (!stack.isEmpty()) {
			shadowOf(stack.get(0).get()).setIsTaskRoot(true);
			resume(stack.get(stack.size() - 1));
		}
		stop(controller);
		controller.destroy();
	}

	private void pause(ActivityController<? extends Activity> controller) {
		if (resumed.remove(controller.get())) {
			controller.pause();
		}
	}

	private void stop(ActivityController<? extends Activity> controller) {
		if (stopped.add(controller.get())) {
			controller.stop();
		}
	}

	private void resume(ActivityController<? extends Activity> controller) {
		if (stopped.remove(controller.get())) {
			controller.restart();
		}
		if (resumed.add(controller.get())) {
			controller.resume();
		}
	}

	/** As IntentService: one worker thread per service, taking its intents in turn. */
	private void startService(Intent intent) {
		Class<? extends IntentService> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// Each intent gets its own service instance, created here and destroyed once that intent
		// is handled, unlike Android, where the intents queued for an IntentService go to one
		// instance that is destroyed when the queue is empty.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create();
		runningServices.incrementAndGet();
		serviceThreads.computeIfAbsent(type, t -> Executors.newSingleThreadExecutor(r -> new Thread(r, "IntentService[" + t.getSimpleName() + "]")))
				.execute(() -> {
					try {
						Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
						onHandleIntent.setAccessible(true);
						onHandleIntent.invoke(controller.get(), intent);
					} catch (Throwable e) {
						// Kept and rethrown on the test thread at the next step; on a device an
						// uncaught throw here ends the app's process instead.
						serviceFailure = e;
					}
					finishedServices.add(controller);
					runningServices.decrementAndGet();
				});
	}

	/** The dialogs showing over the top activity. */
	private List<Dialog> dialogs() {
		List<Dialog> dialogs = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && activityOf(dialog.getContext()) == top()) {
				dialogs.add(dialog);
			}
		}
		return dialogs;
	}

	private static Activity activityOf(Context context) {
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	private static void text(View view, StringBuilder sb) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** The view showing this text or content description, topmost first (dialogs, then the top activity), or null. */
	public View find(String text) {
		List<View> roots = new ArrayList<>();
		for (Dialog dialog : dialogs()) {
			roots.add(0, dialog.getWindow().getDecorView());
		}
		if (top() != null) {
			roots.add(top().getWindow().getDecorView());
		}
		for (View root : roots) {
			View view = find(root, text);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return null;
		}
		if ((view instanceof TextView && text.contentEquals(((TextView) view).getText())) || text.contentEquals(String.valueOf(view.getContentDescription()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			// Later children are drawn over earlier ones (an open drawer over the content).
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Draws the top activity and its dialogs, as the display does each frame; drawing is also what
	 * moves scrolls and drawer slides along (computeScroll).
	 */
	private Bitmap draw() {
		View decor = top() == null ? null : top().getWindow().getDecorView();
		if (decor == null || decor.getWidth() == 0 || decor.getHeight() == 0) {
			return null;
		}
		if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
			frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		}
		frame.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(frame);
		decor.draw(canvas);
		for (Dialog dialog : dialogs()) {
			View view = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((decor.getWidth() - view.getWidth()) / 2f, (decor.getHeight() - view.getHeight()) / 2f);
			view.draw(canvas);
			canvas.restore();
		}
		return frame;
	}

	/** Prints the screen and saves its frame as target/screens/NN-Activity.png. */
	private void save(String screen, Bitmap frame) {
		System.out.println("[screen " + (++screens) + "] " + screen);
		if (frame == null) {
			return;
		}
		File file = new File("target/screens", String.format("%02d-%s.png", screens, top().getClass().getSimpleName()));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A finger's tap at (x, y) in the view's own pixels (press, then release), then runs until idle. */
	public void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		idle();
	}

	/**
	 * Scrolls the top activity's view with this text into sight, as a swipe does, then runs until
	 * idle; it waits up to 30 s for such a view (on screen or off it), laid out.
	 */
	public void scrollTo(String text) {
		long end = System.currentTimeMillis() + 30000;
		run(() -> {
			if (top() != null && shown(top().getWindow().getDecorView(), text) != null) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("No \"" + text + "\" to scroll to; the screen is:\n" + screen());
			}
			return false;
		}, false);
		// Once laid out, it has its place in the list.
		idle();
		View view = shown(top().getWindow().getDecorView(), text);
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		idle();
	}

	private static View shown(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && view.isShown() && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shown(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Answers the top activity's last permission request as the user does in the system's dialog, then runs until idle. */
	public void answerPermissions(boolean grant) {
		ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			if (grant) {
				shadowOf(app).grantPermissions(request.requestedPermissions[i]);
			}
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		idle();
	}

	/** Types the text into the first text field after the view showing this label (a form field's), then runs until idle. */
	public void type(String label, String text) {
		View labelView = find(label);
		List<View> views = new ArrayList<>();
		collect(labelView == null ? null : labelView.getRootView(), views);
		for (int i = views.indexOf(labelView); i >= 0 && i < views.size(); i++) {
			if (views.get(i) instanceof EditText) {
				((EditText) views.get(i)).setText(text);
				idle();
				return;
			}
		}
		throw new AssertionError("No field after \"" + label + "\" to type in; the screen is:\n" + screen());
	}

	private static void collect(View view, List<View> views) {
		if (view != null) {
			views.add(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), views);
		}
	}

	/**
	 * Answers the last request for a result that nothing on this device handles, as the app the
	 * user would pick there (a file picker, the camera), then runs until idle.
	 */
	public void answer(int resultCode, Intent data) {
		if (unhandled == null) {
			throw new AssertionError("No request waits for an answer; the screen is:\n" + screen());
		}
		shadowOf((Activity) unhandled[0]).receiveResult((Intent) unhandled[1], resultCode, data);
		unhandled = null;
		idle();
	}

	/** As the system's DownloadManager: fetches each newly queued request (ids from 0) into the file it names. True if any. */
	private boolean download() {
		ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		boolean any = false;
		for (; downloads < manager.getRequestCount(); downloads++, any = true) {
			ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(downloads));
			File file = new File(request.getDestination().getPath());
			file.getParentFile().mkdirs();
			try (InputStream in = new URL(request.getUri().toString()).openStream()) {
				java.nio.file.Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// Only the status is set, and the copy runs on the test thread; unlike Android's
				// DownloadManager, no ACTION_DOWNLOAD_COMPLETE broadcast is sent.
				request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			} catch (IOException e) {
				System.out.println("[host] download failed: " + e);
				request.setStatus(DownloadManager.STATUS_FAILED);
			}
		}
		return any;
	}

	/** Taps the item with this title in the top activity's toolbar menu (on the bar or in its overflow), then runs until idle. */
	public void menu(String title) {
		Menu menu = toolbar(top().getWindow().getDecorView()).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				idle();
				return;
			}
		}
		throw new AssertionError("No menu item \"" + title + "\"; the screen is:\n" + screen());
	}

	private static Toolbar toolbar(View view) {
		if (view instanceof Toolbar) {
			return (Toolbar) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Stands in for the web engine, which Robolectric leaves out: each page a WebView is asked for
	 * loads at once, as its clients hear (start, progress, finish); nothing is fetched or drawn.
	 */
	private boolean loadPages(View view) {
		boolean loaded = false;
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null && webViews.add(view)) {
			shadowOf((WebView) view).performSuccessfulPageLoadClientCallbacks();
			((WebView) view).loadUrl(shadowOf((WebView) view).getLastLoadedUrl());
			loaded = true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			loaded |= loadPages(((ViewGroup) view).getChildAt(i));
		}
		return loaded;
	}
}
