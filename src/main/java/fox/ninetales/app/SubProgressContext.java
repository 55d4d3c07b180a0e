/*
 * Tracks one sub task's progress on its own 0 to 100 scale and forwards each step to the main
 * context, multiplied by this task's share.
 */
package fox.ninetales.app;

import fox.ninetales.FXProgressContext;

public class SubProgressContext implements FXProgressContext {
	private String name;
	private double sum;
	private double scale;

	private MainProgressContext mainPgContext;

	private int id;

	SubProgressContext(MainProgressContext mainPgContext, int id, double scale) {
		this.mainPgContext = mainPgContext;

		this.id = id;
		this.name = "";
		this.scale = scale;
	}

	@Override
	public void setName(String name) {
		if (name != null)
			this.name = name;

		// Passes the argument even when it is null, and in that case the main context keeps its
		// current name.
		mainPgContext.setName(name);
	}

	@Override
	public void work(double rate) {

		// The sum stays unscaled; with scale 0.25, work(40) adds 40 to the sum and 10 to the main
		// rate.
		sum += rate;

		rate = rate * scale;
		mainPgContext.subWork(name, rate);
	}

	@Override
	public void done(Status status) {
		// Tops up whatever share is left before finishing; with a sum of 60 and scale 0.25, the
		// main context gets 10 more, and nothing is added once the sum reaches 100.
		double temp = 100.0 - sum;

		if (temp > 0) {
			temp = temp * scale;
			mainPgContext.subWork(name, temp);
		}

		mainPgContext.subDone(id, status);
	}

	@Override
	public void success() {
		done(Status.SUCCESS);
	}

	@Override
	public void cancel() {
		done(Status.FAIL);
	}
}
