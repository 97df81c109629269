/*
 * Keeps one controller per id, in creation order. It tracks which child is current, which children
 * are resumed, and whether the group itself is resumed. startActivity builds a child only once,
 * pauses the previous current child and resumes the new one only while the group is resumed.
 * dispatchResume and dispatchPause move just the current child, while stop and destroy reach every
 * child. Instance state is not kept: saveInstanceState returns null and dispatchCreate ignores its
 * bundle.
 */
package com.albeno.android.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric cannot launch an activity through the framework's ActivityThread, which
 * LocalActivityManager uses to run the tabs' screens inside MainTabActivity. This host shadow
 * runs them with Robolectric's ActivityController instead, as children of the group activity,
 * and drives them through the group's lifecycle the way LocalActivityManager does.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	/**
	 * Set as each child's parent, so every child runs as one embedded in the group.
	 */
	private Activity parent;
	/**
	 * The LinkedHashMap makes stop and destroy walk the children in the order they were created.
	 */
	private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
	/**
	 * The return values of add and remove keep a child from being resumed twice or paused while
	 * not resumed.
	 */
	private final Set<String> resumedChildren = new HashSet<>();
	private String current;
	/**
	 * The group's own state, changed only by dispatchResume and dispatchPause.
	 */
	private boolean resumed;

	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
		this.parent = parent;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> child = children.get(id);
		if (child == null) {
			child = build(intent);
			// The parent is set before create, so the child already has it during onCreate.
			Shadows.shadowOf(child.get()).setParent(parent);
			// The child stops short of resume. It is resumed only below, and only while the group
			// is resumed.
			child.create().start().postCreate(null);
			children.put(id, child);
		}
		// For example, if "message" is current and resumed, startActivity("my") pauses "message"
		// and drops it from the resumed set. Starting the current id again pauses nothing.
		if (current != null && !current.equals(id) && resumedChildren.remove(current)) {
			children.get(current).pause();
		}
		current = id;
		if (resumed) {
			resume(id);
		}
		// The caller adds this window's decor view to its content frame.
		return child.get().getWindow();
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> build(Intent intent) {
		try {
			// The intent must name its component explicitly, as the ones built by MainTabActivity
			// do.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void resume(String id) {
		// A child already in the set is left as it is.
		if (resumedChildren.add(id)) {
			children.get(id).resume().postResume();
		}
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> child = children.get(id);
		return child == null ? null : child.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : getActivity(current);
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
	}

	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}

	@Implementation
	protected void dispatchResume() {
		resumed = true;
		if (current != null) {
			resume(current);
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		resumed = false;
		// Only the current child can be resumed here, because the others were paused when the
		// current id moved away from them.
		if (current != null && resumedChildren.remove(current)) {
			children.get(current).pause();
		}
	}

	@Implementation
	protected void dispatchStop() {
		// Every child is stopped, the ones not shown included.
		for (ActivityController<? extends Activity> child : children.values()) {
			child.stop();
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> child : children.values()) {
			child.destroy();
		}
		// Clearing the map makes a later startActivity build fresh children.
		children.clear();
	}
}
