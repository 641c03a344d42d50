/*
 * Stand-in for zip4j 1.3.3's net.lingala.zip4j.progress.ProgressMonitor, written for this project:
 * it holds the members the zip4j 1.3.3 jar calls on its monitor, and the ChangePercentListener
 * that ZipArchiveCreator and MVTest set. zip4j, run without a thread as this project runs it,
 * names each file before it reads it and reports the bytes read, so the percent runs from 0 to
 * 100 for each file, and the listener is told every percent it passes.
 */
package net.lingala.zip4j.progress;

import java.io.File;

import net.lingala.zip4j.exception.ZipException;

public class ProgressMonitor {

	public static final int STATE_READY = 0;

	/**
	 * Told each percent step: 1 to 100 for each file, a folder or an empty file included.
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

	// The jar reports its result, operation and total work here; nothing in this project reads them.
	public void setResult(int result) {
	}

	public void setCurrentOperation(int currentOperation) {
	}

	public void setTotalWork(long totalWork) {
	}

	/**
	 * Starts the percent of the named file; one with no bytes to read is done at once.
	 */
	public void setFileName(String fileName) {
		File file = new File(fileName);
		totalWork = file.isDirectory() ? 0 : file.length();
		workCompleted = 0;
		percentDone = 0;
		if (totalWork == 0)
			setPercentDone(100);
	}

	public void updateWorkCompleted(long workedOn) {
		workCompleted += workedOn;
		if (totalWork > 0)
			setPercentDone((int) Math.min(100, workCompleted * 100 / totalWork));
	}

	public void setPercentDone(int percentDone) {
		while (listener != null && this.percentDone < percentDone)
			listener.setPercent(++this.percentDone);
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
