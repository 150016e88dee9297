/*
 * Keeps one process-wide holder of two replaceable callbacks: one that finds UI elements on screen
 * and one that screenshots the current activity. The default finder looks in the native view
 * hierarchy first, then in the stored Compose coordinates for the current page. When a WebView
 * bridge is on the current page, it also asks the web content, and it reports results through
 * listeners. The default screenshot copies window pixels, using a showing dialog's window when
 * there is one. Static helpers find dialog fragments and the navigation bar height.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.WebBridge;
import so.plotline.insights.Models.ComposeCoordinate;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.ScreenshotTask;
import so.plotline.insights.ViewFinder;

public class PlotlineInternal {
	/**
	 * Created on first use by getInstance and shared by the static setters.
	 */
	public static PlotlineInternal instance;

	public static int getNavigationBarHeight(Activity context) {
		Resources resources = context.getResources();
		// Looks up the platform dimension by name; 0 is returned when no such resource exists.
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			int dim = resources.getDimensionPixelSize(resourceId);
			// Converted to dp: 126 px at density 3.0 gives 42.
			return (int) (dim/resources.getDisplayMetrics().density);
		}
		return 0;
	}

	public static PlotlineInternal getInstance() {
		if (instance==null) {
			instance = new PlotlineInternal();
		}
		return instance;
	}
	/**
	 * Replace the default callbacks below on the shared instance.
	 */
	static public void setPositionCallback(PlotlineViewPositionCallback cb) { getInstance().assignPositionCallback(cb); }
	static public void setScreenshotCallback(PlotlineScreenshotCallback cb) { getInstance().assignScreenshotCallback(cb); }

	public PlotlineScreenshotCallback getScreenshotCallback() {
		return screenshotCallback;
	}
	public PlotlineViewPositionCallback getPositionCallback() {
		return positionCallback;
	}

	/**
	 * Default element finder; a callback passed to setPositionCallback replaces it for all later
	 * calls.
	 */
	public PlotlineViewPositionCallback positionCallback
		= new PlotlineViewPositionCallback() {
		@Override
		public void areViewsPresent(Activity activity, List<ElementSearchObject> elementSearchObjects, PlotlineViewsPresenceListener listener) {
			List<ElementSearchObject> presentElements = new ArrayList<>();
			// Return if no elements
			if (elementSearchObjects.size()==0) {
				listener.onViewsPresent(presentElements);
				return;
			}
			for (ElementSearchObject elementSearchObject: elementSearchObjects) {
				if (isElementPresent(activity, elementSearchObject.clientFragmentId, elementSearchObject.clientElementId, elementSearchObject.marginFilter)) {
					presentElements.add(elementSearchObject);
				}
			}
			// Native and Compose matches are collected first. When the bridge is on the page, the
			// listener fires once, after the web results are appended; otherwise it fires right
			// away.
			if (WebBridge.isOnCurrentPage()) {
				DebugHelper.log("Checking for elements in WebView");
				WebBridge.requestElementsPresence(elementSearchObjects, new WebBridge.ResultCallback() {
					@Override
					public void onResult(RectF result) {}

					@Override
					public void onResult(List<ElementSearchObject> result) {
						DebugHelper.log("Found elements in Webview:"+result.size());
						presentElements.addAll(result);
						listener.onViewsPresent(presentElements);
					}

					@Override public void onResult(JSONArray result) {}
				});
			} else {
				listener.onViewsPresent(presentElements);
			}
		}

		@Override
		public void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener completeListener) {
			// The screenshot task gathers native positions first, then on-screen Compose elements
			// of the current page are appended as JSON.
			ScreenshotTask.collectPositions(activity, result -> {
				try {
					Map<Pair<String, String>, ComposeCoordinate> composeCoordinates = Plotline.getInstance().getComposeCoordinates();
					for (Pair<String, String> coordKey : composeCoordinates.keySet()) {
						ComposeCoordinate composeCoordinate = composeCoordinates.get(coordKey);
						if (composeCoordinate == null) continue;
						// Skips coordinates recorded for other pages.
						if (!coordKey.first.equals(Plotline.getInstance().getCurrentPage())) continue;
						if (!DimensionUtils.isWithinScreen(activity, composeCoordinate.bounds, null)) continue;
						JSONObject json = new JSONObject();
						json.put("clientElementId", coordKey.second);
						json.put("clientFragmentId", composeCoordinate.fragmentId);
						json.put("isWidget", Plotline.getInstance().getComposeWidgets().contains(coordKey.second));
						JSONObject posJson = new JSONObject();
						// Bounds are cut to integers, so a left of 10.7 becomes 10.
						posJson.put("x", (int) composeCoordinate.bounds.left);
						posJson.put("y", (int) composeCoordinate.bounds.top);
						posJson.put("width", (int) composeCoordinate.bounds.width());
						posJson.put("height", (int) composeCoordinate.bounds.height());
						json.put("position", posJson);
						result.put(json);
					}
				} catch (Exception e) {
					// An error stops adding Compose entries, but the positions gathered so far are
					// still delivered.
					e.printStackTrace();
				}
				completeListener.onPositionsReady(result);
			});
		}

		@Override
		public View getView(Activity activity, String clientFragmentId, String clientElementId) {
			return ViewFinder.findElementInActivity(activity, clientFragmentId, clientElementId);
		}

		@Override
		public void getViewPosition(Activity activity, String clientFragmentId, String clientElementId, PlotlineViewPositionCompleteListener listener) {
			View v = ViewFinder.findElementInActivity(activity, clientFragmentId, clientElementId);
			// With no native view, the WebView bridge is tried if it is on the current page;
			// otherwise the stored Compose coordinates are used.
			if (v == null) {
				if (WebBridge.isOnCurrentPage()) {
					DebugHelper.log("Search all elements in WebView");
					WebBridge.requestViewPosition(clientFragmentId, clientElementId, new WebBridge.ResultCallback() {
						@Override public void onResult(List<ElementSearchObject> searchObjects) {}

						@Override
						public void onResult(RectF result) {
							if (result == null) {
								listener.onViewReady(null);
							} else {
								RectF webViewBounds = DimensionUtils.getViewBounds(WebBridge.getInstance().webView);
								// Web results are relative to the WebView, so its screen offset is
								// added: an element at (5,10) in a WebView at (0,200) ends up at
								// (5,210).
								RectF screenBounds = new RectF(result.left + webViewBounds.left, result.top + webViewBounds.top, result.right + webViewBounds.left,  result.bottom + webViewBounds.top);
								ViewPosition viewPosition = new ViewPosition(screenBounds, screenBounds);
								listener.onViewReady(viewPosition);
							}
						}
						@Override
						public void onResult(JSONArray result) {}
					});
				} else {
					if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId))) {
						ComposeCoordinate composeCoordinate = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId));
						// Compose bounds are used only when last updated more than 500 ms ago and
						// the fragment id matches.
						if (composeCoordinate.lastUpdated < System.currentTimeMillis() - 500 && PlotlineUtils.equalsNullSafe(clientFragmentId, composeCoordinate.fragmentId)) {
							listener.onViewReady(new ViewPosition(composeCoordinate.bounds, composeCoordinate.bounds));
							return;
						}
					}
					listener.onViewReady(null);
				}
				return;
			}

			// Posted to the view's queue, so visibility is read on the UI thread and the listener
			// is called from there.
			v.post(() -> {
				boolean isVisible = false;
				try {
					AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
					v.onInitializeAccessibilityNodeInfo(info);
					isVisible = info.isVisibleToUser();
					info.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (isVisible) {
					listener.onViewReady(new ViewPosition(DimensionUtils.getViewLocation(v), DimensionUtils.getViewBounds(v)));
				} else {
					listener.onViewReady(null);
				}
			});
		}

		// Present means visible, with non-zero width and height, and, when a margin filter is
		// given, inside the screen with those margins. Compose coordinates get the age, margin and
		// fragment checks but no size check.
		public boolean isElementPresent(Activity activity, String clientFragmentId, String clientElementId, JSONArray marginFilter) {
			View v = ViewFinder.findElementInActivity(activity, clientFragmentId, clientElementId);
			if (v == null) {
				if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId))) {
					ComposeCoordinate composeCoordinate = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId));
					if (composeCoordinate.lastUpdated < System.currentTimeMillis() - 500 && DimensionUtils.isWithinScreen(activity, composeCoordinate.bounds, marginFilter) && PlotlineUtils.equalsNullSafe(clientFragmentId, composeCoordinate.fragmentId)) {
						return true;
					}
				}
				return false;
			}
			try {
				AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
				v.onInitializeAccessibilityNodeInfo(info);
				boolean isVisible = info.isVisibleToUser();
				info.recycle();
				DebugHelper.log("Element Visibility for elementID " + clientElementId + " is " + isVisible);
				// The margin check runs only for visible views that have a filter.
				if (isVisible && marginFilter != null) {
					ViewPosition vp = new ViewPosition(DimensionUtils.getViewLocation(v), DimensionUtils.getViewBounds(v));
					if (!DimensionUtils.isWithinScreen(activity, vp.toRect(0,0), marginFilter)) {
						DebugHelper.log("Element going out of screen with elementID " + clientElementId);
						return false;
					}
				}
				// A visible view with zero width or height still counts as absent.
				return v.getWidth() != 0 && v.getHeight() != 0 && isVisible;
			} catch (Exception e) {
				e.printStackTrace();
				// Any error counts as not present.
				return false;
			}
		}
	};

	/**
	 * Searches depth first through a fragment and its children for the first DialogFragment. A
	 * fragment that isn't visible or has no view ends its branch.
	 */
	public static DialogFragment findDialogFragment(Fragment fragment) {
		if (fragment == null) {
			return null;
		}
		if (!fragment.isVisible() || fragment.getView()==null) {
			return null;
		}
		if (fragment instanceof DialogFragment) {
			return (DialogFragment) fragment;
		} else if (fragment.getChildFragmentManager() != null) {
			List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
			for (Fragment childFragment : fragments) {
				DialogFragment dialogFragment = findDialogFragment(childFragment);
				if (dialogFragment != null) {
					return dialogFragment;
				}
			}
		}
		return null;
	}

	public static DialogFragment findActiveDialogFragment() {
		try {
			// Only NATIVE frameworks are searched; for any other framework, or none, null is
			// returned.
			if (Plotline.getInstance().getFramework()!=null && Plotline.getInstance().getFramework().equals("NATIVE")) {
				for (Fragment f : Plotline.getInstance().getCurrentFragments()) {
					DialogFragment df = findDialogFragment(f);
					if (df != null) {
						// Also requires the dialog's view to be a ViewGroup.
						if (df!=null && df.getView()!=null && df.getView() instanceof ViewGroup) {
							return df;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Default screenshot source; setScreenshotCallback replaces it.
	 */
	public PlotlineScreenshotCallback screenshotCallback = new PlotlineScreenshotCallback() {

		public void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback callback) {
			DialogFragment dialogFragment = findActiveDialogFragment();
			// The root of the content view spans the whole window's view tree, so its size sets
			// the bitmap size.
			View v = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
			// API 26 and later copy pixels asynchronously with PixelCopy; older versions render
			// the drawing cache synchronously.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final Bitmap screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
				final int[] location = new int[2];
				v.getLocationInWindow(location);
				Window window = activity.getWindow();
				// A showing dialog draws in its own window, so pixels are copied from that window
				// to include the dialog.
				if (dialogFragment!=null && dialogFragment.getDialog() !=null && dialogFragment.getDialog().getWindow() != null) {
					window = dialogFragment.getDialog().getWindow();
				}
				// The source rectangle is the root view's extent in window coordinates, and the
				// result is delivered on the main thread.
				PixelCopy.request(window, new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight()),
					screenshot, new PixelCopy.OnPixelCopyFinishedListener() {
						@Override
						public void onPixelCopyFinished(int copyResult) {
							if (copyResult == PixelCopy.SUCCESS) {
								callback.onBitmap(screenshot);
							} else {
								// A failed copy reports null instead of a partial bitmap.
								callback.onBitmap(null);
							}
						}
					}, new Handler(Looper.getMainLooper()));
			} else {
				v.setDrawingCacheEnabled(true);
				Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
				v.setDrawingCacheEnabled(false);
				callback.onBitmap(bitmap);
			}
		}
	};

	/**
	 * Replacing a callback affects only calls made after it.
	 */
	public void assignPositionCallback(PlotlineViewPositionCallback cb) { positionCallback = cb; }
	public void assignScreenshotCallback(PlotlineScreenshotCallback cb) { screenshotCallback = cb; }
}
