/*
 * Runs a fixed number of instances of a Runnable class on separate threads, keeping at most a set
 * number alive at once. The constructor finds, by reflection, a public constructor whose parameter
 * types exactly match the runtime classes of the given arguments. startThreadPool then builds each
 * instance with those same argument objects, starts it, and polls the live threads until all have
 * ended, sending progress events along the way. When the source is a GeneSignAnalysis, its cancel
 * flag is checked throughout and stops the loop early.
 */
package org.torlavex.bubblegum.server.util.multithread;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import org.torlavex.bubblegum.server.event.GeneSignEvent;
import org.torlavex.bubblegum.server.event.GeneSignEventHandler;
import org.torlavex.bubblegum.server.module.genesign.analysis.GeneSignAnalysis;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;

public class ThreadPool {

	private int poolNumber;
	private int maxCpuNumber;
	private Object[] runnableArguments;
	private Constructor<Runnable> runnableConstructor;

	public ThreadPool(Class thread_class, int permutation_number,
			int cpu_number, Object... arguments) throws BubbleGumException {
		this.poolNumber = permutation_number;
		if (cpu_number > 0
				&& cpu_number <= Runtime.getRuntime().availableProcessors()) {
			this.maxCpuNumber = cpu_number;
		} else {
			this.maxCpuNumber = Runtime.getRuntime().availableProcessors();
		}
		this.runnableArguments = arguments;
		try {
			if (arguments.length > 0) {
				Class[] arguments_classes = new Class[arguments.length];
				for (int i = 0; i < arguments.length; i++) {
					// Parameter types are taken from the arguments' runtime classes, so a
					// constructor declared with a supertype or a primitive type will not match,
					// and NoSuchMethodException results.
					arguments_classes[i] = arguments[i].getClass();
				}
				this.runnableConstructor = thread_class
						.getConstructor(arguments_classes);
			} else {
				this.runnableConstructor = thread_class.getConstructor();
			}
		} catch (NoSuchMethodException e) {
			throw new BubbleGumException(e, "THREAD_POOL_NO_RUNNABLE_CONSTRUCTOR");
		} catch (SecurityException e) {
			throw new BubbleGumException(e, "THREAD_POOL_NO_RUNNABLE_CONSTRUCTOR");
		}
	}

	public void startThreadPool(Object source) throws BubbleGumException {
		GeneSignAnalysis source_analysis = source instanceof GeneSignAnalysis ? 
				(GeneSignAnalysis) source : null ;
		ArrayList<Thread> running_threads = new ArrayList<Thread>();
		int launched_thread = 0;
		int finished_thread = 0;
		try {
			// The loop polls without sleeping: it starts threads until the limit is reached, then
			// sweeps the list for finished ones.
			while (true) {
				// Check if the allowed number of simultaneous threads has not
				// been reached. So launch a new Thread
				if (running_threads.size() < this.maxCpuNumber
						&& launched_thread < this.poolNumber) {
					Runnable current_runnable = this.runnableConstructor
							.newInstance(this.runnableArguments);
					Thread new_thread = new Thread(current_runnable,
							current_runnable.getClass().getName() + "_"
									+ launched_thread);
					new_thread.start();
					running_threads.add(new_thread);
					launched_thread++;
					if (source_analysis != null && source_analysis.isCanceled()) {
						break;
					}
					continue;
				}

				// Check if any of the launched thread has stopped (ended)
				Iterator<Thread> iterator = running_threads.iterator();
				while (iterator.hasNext()) {
					if (source_analysis != null && source_analysis.isCanceled()) {
						return;
					}
					Thread thread = iterator.next();
					if (!thread.isAlive()) {
						finished_thread++;
						iterator.remove();
						GeneSignEventHandler.getHandler().propagate(
								new GeneSignEvent(source, 0, null,
										(int) (100.0 * finished_thread / this.poolNumber)));
						System.gc();
					}
				}

				if (source_analysis != null && source_analysis.isCanceled()) {
					break;
				}
				// Check if all threads have finished (ended). If so exit the
				// loop
				if (finished_thread >= this.poolNumber) {
					break;
				}
			}
		} catch (InstantiationException e) {
			throw new BubbleGumException(e, "THREAD_POOL_RUNNABLE_NOT_CREATED");
		} catch (IllegalAccessException e) {
			throw new BubbleGumException(e, "THREAD_POOL_RUNNABLE_NOT_CREATED");
		} catch (IllegalArgumentException e) {
			throw new BubbleGumException(e, "THREAD_POOL_RUNNABLE_NOT_CREATED");
		} catch (InvocationTargetException e) {
			throw new BubbleGumException(e, "THREAD_POOL_RUNNABLE_NOT_CREATED");
		}
	}
}
