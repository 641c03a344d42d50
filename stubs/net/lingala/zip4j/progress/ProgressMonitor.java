/*
 * Stand-in for zip4j 1.3.3's net.lingala.zip4j.progress.ProgressMonitor, written for this project:
 * it holds the members the zip4j 1.3.3 jar calls on its monitor, and the ChangePercentListener
 * that ZipArchiveCreator and MVTest set, told each new percent as the work advances.
 */
package net.lingala.zip4j.progress;

import net.lingala.zip4j.exception.ZipException;

public class ProgressMonitor {

	public static final int STATE_READY = 0;

	/**
	 * Told the percent done each time it changes.
	 */
	public interface ChangePercentListener {
		void setPercent(long percent);
	}

	private int state = STATE_READY;
	private long totalWork;
	private long workCompleted;
	private int percentDone;
	private ChangePercentListener listener;

	public void setChangePercentListener(ChangePercentListener listener) {
		this.listener = listener;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	// The jar reports its result, operation and file name here; nothing in this project reads them.
	public void setResult(int result) {
	}

	public void setCurrentOperation(int currentOperation) {
	}

	public void setFileName(String fileName) {
	}

	public void setTotalWork(long totalWork) {
		this.totalWork = totalWork;
	}

	public void updateWorkCompleted(long workedOn) {
		workCompleted += workedOn;
		if (totalWork > 0)
			setPercentDone((int) Math.min(100, workCompleted * 100 / totalWork));
	}

	public void setPercentDone(int percentDone) {
		if (percentDone != this.percentDone && listener != null)
			listener.setPercent(percentDone);
		this.percentDone = percentDone;
	}

	/**
	 * The zip4j jar polls this; this project never cancels.
	 */
	public boolean isCancelAllTasks() {
		return false;
	}

	public void endProgressMonitorSuccess() throws ZipException {
		reset();
	}

	public void endProgressMonitorError(Throwable e) throws ZipException {
		reset();
	}

	private void reset() {
		state = STATE_READY;
		totalWork = 0;
		workCompleted = 0;
		percentDone = 0;
	}
}
