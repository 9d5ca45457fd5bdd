/*
 * One static list shared by the whole process. Every access locks the class, so entries added from
 * different threads keep a single order. getTask throws IndexOutOfBoundsException for an index
 * outside 0..size-1.
 */
package com.tormerix.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of the print job being built, in order.
 */
public class AIDLPrintTaskManager {
	private static final List<AIDLPrintModel> tasks = new ArrayList<AIDLPrintModel>();

	public static synchronized void addTask(AIDLPrintModel model) {
		tasks.add(model);
	}

	public static synchronized int getTaskSize() {
		return tasks.size();
	}

	public static synchronized AIDLPrintModel getTask(int index) {
		return tasks.get(index);
	}

	public static synchronized void clearTask() {
		tasks.clear();
	}
}
