/*
 * Aggregates boot progress into one rate clamped to 0 to 100 and reports every name or rate change
 * to a BootHandler. distribute splits the work into sub contexts, each weighted 1/taskCount. As
 * each sub task finishes it reports here through subDone, which records its status and calls
 * onBootFinished once with the statuses gathered so far. That call comes at the first failure or
 * restart status, or when every task has finished.
 */
package fox.ninetales.app;

import fox.ninetales.FXProgressContext;
import fox.ninetales.app.handler.BootHandler;

import java.util.ArrayList;
import java.util.List;

public class MainProgressContext implements FXProgressContext {
	private String name;
	private double rate;
	private BootHandler handler;

	private List<Integer> taskIdList;

	private List<Status> statuses = new ArrayList<Status>();

	private boolean finishFlag = false;

	public MainProgressContext(BootHandler handler) {
		this.handler = handler;
		this.rate = 0;
		this.name = "";
	}

	/**
	 * Only the first call builds sub contexts; later calls return null. With 4 tasks each one's
	 * scale is 0.25, so its full 100 adds 25 here.
	 */
	public FXProgressContext[] distribute(int taskCount) {
		if (taskIdList != null)
			return null;

		double scale = 1.0 / taskCount;
		taskIdList = new ArrayList<Integer>();

		FXProgressContext[] subTasks = new FXProgressContext[taskCount];

		for (int i = 0; i < taskCount; i++) {

			subTasks[i] = new SubProgressContext(this, i, scale);
			taskIdList.add(i);
		}

		return subTasks;
	}

	@Override
	public void setName(String name) {
		if (name != null)
			this.name = name;

		handler.onBootProcess(this.name, rate);
	}

	@Override
	public void work(double rt) {
		// Clamped to 0 to 100; for example 95 + 10 becomes 100.
		rate = rate + rt;

		if (rate < 0)
			rate = 0;

		else if (rate > 100.0)
			rate = 100.0;

		handler.onBootProcess(name, rate);
	}

	void subWork(String name, double rt) {
		setName(name);
		work(rt);
	}

	@Override
	public void done(Status status) {
		// Reports only this status and does not touch the gathered statuses or the finish flag.
		handler.onBootFinished(new Status[] { status }, rate);
	}

	@Override
	public void success() {
		done(Status.SUCCESS);
	}

	@Override
	public void cancel() {
		done(Status.FAIL);
	}

	void subDone(int id, Status status) {
		if (finishFlag)
			return;

		// Looks up the id by value, then removes by position; ids stop matching positions once
		// earlier tasks have finished.
		int i = taskIdList.indexOf(id);

		if (i == -1)
			return;

		taskIdList.remove(i);

		statuses.add(status);

		// A failure or either restart status ends the boot at once; later subDone calls are
		// ignored through finishFlag.
		if (Status.FAIL.equals(status) || Status.FAIL_RESTART.equals(status)
				|| Status.SUCCESS_RESTART.equals(status)) {
			finishFlag = true;

			Status[] array = statuses.toArray(new Status[0]);
			handler.onBootFinished(array, rate);

			return;
		}

		// All sub tasks finished with plain statuses.
		if (taskIdList.size() == 0) {
			finishFlag = true;

			Status[] array = statuses.toArray(new Status[0]);
			handler.onBootFinished(array, rate);
		}
	}
}
