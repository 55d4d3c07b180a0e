/*
 * Keeps an ordered stack of named FXFragment objects in one container view, plus the position of
 * the fragment currently shown. Each of add, change, poll and remove opens a platform
 * FragmentTransaction and sets animations. Under a write lock it updates the list and index and
 * hides every fragment except the target. It then applies the target's orientation and commits.
 * The activity is held weakly, and every operation dereferences it, so calls are only valid while
 * it is alive.
 */
package fox.ninetales.app;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;

import fox.ninetales.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FXFragmentManager {

	/**
	 * Lookups take the read lock and every change to the list or the index takes the write lock.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();

	private List<FXFragment> fragmentList = new ArrayList<FXFragment>();

	/**
	 * The shown fragment's position, or -1 while the list is empty.
	 */
	private int index = -1;

	private int seed = 0;

	/**
	 * Container view id that every fragment is added into.
	 */
	private int id;

	private WeakReference<Activity> weakActivity;

	public FXFragmentManager(Activity activity, int id) {
		this.weakActivity = new WeakReference<Activity>(activity);
		this.id = id;
	}

	private String generateName() {
		seed++;

		// After the counter passes Integer.MAX_VALUE it turns negative and restarts at 0, giving
		// the name "0".
		if (seed < 0)
			seed = 0;

		return String.valueOf(seed);
	}

	public Activity getActivity() {
		return weakActivity.get();
	}

	/**
	 * A null orientation leaves the activity unchanged; "landscape" in any letter case requests
	 * landscape, and any other value requests portrait.
	 */
	private void adjustOrientation(FXFragment f) {
		String orientation = f.getOrientation();

		if (orientation != null) {
			if ("landscape".equalsIgnoreCase(orientation)) {
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	public String add(FXFragment fragment, boolean anim) {
		FragmentTransaction ft = getActivity().getFragmentManager()
				.beginTransaction();

		if (anim) {
			ft.setCustomAnimations(R.animator.fox_ninetales_slide_right_enter,
					R.animator.fox_ninetales_hold,
					R.animator.fox_ninetales_slide_right_enter,
					R.animator.fox_ninetales_hold);
		}

		String name = fragment.getName();

		// A fragment with no name gets the next counter value as its name; a named fragment that
		// is already listed is shown through change instead of being added again.
		if (name == null)
			fragment.setName(name = generateName());
		else {
			if (has(name))
				return change(name, anim);
		}

		fragment.setFXFragmentManager(this);

		lock.writeLock().lock();

		try {
			int len = fragmentList.size();

			// Hides every existing fragment so that only the new one is visible after the commit.
			for (int i = 0; i < len; i++) {
				FXFragment f = fragmentList.get(i);
				ft.hide(f);
			}

			ft.add(id, fragment, name);
			fragmentList.add(fragment);

			// The new fragment is last in the list and becomes current.
			index = fragmentList.size() - 1;
		} finally {
			lock.writeLock().unlock();
		}

		adjustOrientation(fragment);

		ft.commit();

		return name;
	}

	public int size() {
		lock.readLock().lock();

		try {
			return fragmentList.size();
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean has(String name) {
		return get(name) != null;
	}

	public FXFragment get(String name) {
		if (name == null)
			return null;

		lock.readLock().lock();

		try {
			int i = indexOf(name);

			if (i == -1)
				return null;

			return fragmentList.get(i);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Callers must hold a lock; this is a linear scan that returns the first fragment whose name
	 * matches.
	 */
	private int indexOf(String name) {
		if (name == null)
			return -1;

		int len = fragmentList.size();

		for (int i = 0; i < len; i++) {
			FXFragment f = fragmentList.get(i);

			if (name.equals(f.getName()))
				return i;
		}

		return -1;
	}

	public String change(String name, boolean anim) {
		FragmentTransaction ft = getActivity().getFragmentManager()
				.beginTransaction();

		lock.writeLock().lock();

		try {

			// a null or empty name selects the first fragment
			int i = 0;

			if (name != null && name.length() != 0) {
				i = indexOf(name);

				if (i == -1)
					return null;
			}

			// Asking for the current fragment returns without committing, so the transaction is
			// dropped.
			if (i == index)
				return name;

			// Going back to an earlier fragment uses the exit animation and going forward uses the
			// enter animation; the show and hide pass is the same in both branches.
			if (i < index) {
				if (anim) {
					ft.setCustomAnimations(R.animator.fox_ninetales_hold,
							R.animator.fox_ninetales_slide_right_exit,
							R.animator.fox_ninetales_hold,
							R.animator.fox_ninetales_slide_right_exit);
				}

				int len = fragmentList.size();

				for (int j = 0; j < len; j++) {

					FXFragment f = fragmentList.get(j);

					if (j != i)
						ft.hide(f);
					else
						ft.show(f);
				}

			} else {
				if (anim) {
					ft.setCustomAnimations(
							R.animator.fox_ninetales_slide_right_enter,
							R.animator.fox_ninetales_hold,
							R.animator.fox_ninetales_slide_right_enter,
							R.animator.fox_ninetales_hold);
				}

				int len = fragmentList.size();

				for (int j = 0; j < len; j++) {

					FXFragment f = fragmentList.get(j);

					if (j != i)
						ft.hide(f);
					else
						ft.show(f);
				}
			}

			index = i;

		} finally {
			lock.writeLock().unlock();
		}

		adjustOrientation(fragmentList.get(index));

		ft.commit();

		return name;
	}

	public FXFragment peek() {
		lock.readLock().lock();

		try {
			// Returns the last fragment rather than the one at index; on an empty list get(-1)
			// throws IndexOutOfBoundsException.
			int len = fragmentList.size();
			return fragmentList.get(len - 1);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Removes the last fragment and shows the one beneath it, hiding the current one; index becomes
	 * the new last position whatever it was before. The only fragment stays, and false is returned.
	 */
	public boolean poll(boolean anim) {
		FragmentTransaction ft = getActivity().getFragmentManager()
				.beginTransaction();

		if (anim) {
			ft.setCustomAnimations(R.animator.fox_ninetales_hold,
					R.animator.fox_ninetales_slide_right_exit,
					R.animator.fox_ninetales_hold,
					R.animator.fox_ninetales_slide_right_exit);
		}

		lock.writeLock().lock();

		try {

			int len = fragmentList.size();

			if (len < 2)
				return false;

			// The current fragment needs hiding only if it sits below the new last one; with len 4
			// and index 0, fragment 0 is hidden, 3 is removed and 2 is shown.
			if (index < len - 2)
				ft.hide(fragmentList.get(index));

			FXFragment f = fragmentList.remove(len - 1);
			ft.remove(f);

			index = len - 2;

			f = fragmentList.get(index);

			adjustOrientation(f);

			ft.show(f);
		} finally {
			lock.writeLock().unlock();
		}

		ft.commit();

		return true;
	}

	public String remove(String name, boolean anim) {
		FragmentTransaction ft = getActivity().getFragmentManager()
				.beginTransaction();

		lock.writeLock().lock();

		try {
			int i = indexOf(name);

			if (i == -1)
				return null;

			// When the current fragment is removed, the one above it shifts into the same index
			// and is shown. If the current fragment was last, the one below, if any, is shown instead.
			if (i == index) {

				if (index < fragmentList.size() - 1) {

					if (anim) {

						ft.setCustomAnimations(
								R.animator.fox_ninetales_slide_right_enter,
								R.animator.fox_ninetales_hold,
								R.animator.fox_ninetales_slide_right_enter,
								R.animator.fox_ninetales_hold);

					}

					// The fragment is read for the transaction before it is dropped from the list,
					// because the removal shifts the later entries down.
					ft.remove(fragmentList.get(i));

					fragmentList.remove(index);

					ft.show(fragmentList.get(index));

				} else {
					if (anim) {

						ft.setCustomAnimations(
								R.animator.fox_ninetales_hold,
								R.animator.fox_ninetales_slide_right_exit,
								R.animator.fox_ninetales_hold,
								R.animator.fox_ninetales_slide_right_exit);

					}

					ft.remove(fragmentList.get(i));

					fragmentList.remove(index);

					// Removing the only fragment leaves index at -1, so nothing is shown and the
					// orientation step below is skipped.
					index--;

					if (index >= 0)
						ft.show(fragmentList.get(index));
				}

			} else if (i < index) {
				// Removing a fragment below the current one shifts the current one down, so the
				// index drops with it; for [A, B, C] at index 2, removing A leaves C at index 1.
				ft.remove(fragmentList.get(i));

				fragmentList.remove(i);

				index--;

			} else {
				// A fragment above the current one is removed without changing the index.
				ft.remove(fragmentList.get(i));

				fragmentList.remove(i);
			}

		} finally {
			lock.writeLock().unlock();
		}

		if (index >= 0)
			adjustOrientation(fragmentList.get(index));

		ft.commit();

		return name;
	}
}
