/*
 * TabActivities keeps one ActivityController per tab id plus the id of the shown tab.
 * startActivity builds or reuses a tab's activity and moves pause and resume between tabs. The
 * dispatch methods forward the group's lifecycle to the shown tab (resume, pause) or to every tab
 * (stop, destroy). AppHost.step reads getCurrentActivity to route results and finishes, and
 * JobTest reads getActivity("home").
 */
package com.alvavan.sunno;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part of tabs. Robolectric's own TabActivity, TabHost and TabSpec shadows hand out a
 * detached TabHost without tabs; these shadows (robolectric.properties) let Android's real ones run,
 * as on a device. The tab activities that a device's LocalActivityManager starts through its
 * ActivityThread are started here as Robolectric starts activities, and their windows handed back.
 */
public class RealTabs {
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		/**
		 * Insertion order means stop and destroy reach tabs in the order they were first started.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		/**
		 * May name an id that destroyActivity has since removed, hence the containsKey checks
		 * wherever it is used.
		 */
		private String current;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> c = started.get(id);
			// The same id with an intent that differs by filterEquals (action, data, type,
			// component, categories; extras are ignored) is torn down and rebuilt.
			if (c != null && !c.get().getIntent().filterEquals(intent)) {
				destroyActivity(id, true);
				c = null;
			}
			// The shown tab is paused only when switching to a different id.
			if (current != null && !id.equals(current) && started.containsKey(current))
				started.get(current).pause();
			if (c == null) {
				try {
					c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				started.put(id, c);
				c.create().start().postCreate(null).resume();
			} else if (!id.equals(current)) {
				c.resume();
			}
			current = id;
			return c.get().getWindow();
		}

		@Implementation
		protected Window destroyActivity(String id, boolean finish) {
			// Removing first makes an unknown id return null and keeps a tab from being destroyed
			// twice.
			ActivityController<? extends Activity> c = started.remove(id);
			if (c == null)
				return null;
			c.pause().stop().destroy();
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// Returns null both before any tab is shown and after the shown tab was destroyed.
			return current == null || !started.containsKey(current) ? null : started.get(current).get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			if (getCurrentActivity() != null)
				started.get(current).resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (getCurrentActivity() != null)
				started.get(current).pause();
		}

		@Implementation
		protected void dispatchStop() {
			// Stop goes to every started tab, not only the shown one.
			for (ActivityController<? extends Activity> c : started.values())
				c.stop();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// The keys are copied first because destroyActivity removes entries from the map
			// during the loop.
			for (String id : started.keySet().toArray(new String[0]))
				destroyActivity(id, finishing);
		}

		@Implementation
		protected void removeAllActivities() {
			dispatchDestroy(true);
		}
	}
}
