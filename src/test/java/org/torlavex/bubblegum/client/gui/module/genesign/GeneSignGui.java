/*
 * Runs real GeneSign analyses on the sample.gct and sample.cls test resources, opens the results
 * in a result frame, and gives tests small helpers to drive Swing. Work that touches components
 * goes through onEdt, which runs it synchronously on the event thread and rethrows its exception
 * on the caller. find walks the component tree depth first and also enters JMenu popups, and
 * button, menu and after build on it. Dialogs starts a daemon thread that answers each newly shown
 * JDialog with the next queued answer and checks on close that every answer was used.
 */
package org.torlavex.bubblegum.client.gui.module.genesign;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.torlavex.bubblegum.client.gui.util.preference.PreferenceManager;
import org.torlavex.bubblegum.server.data.SampleManager;
import org.torlavex.bubblegum.server.module.genesign.analysis.MaxMinAnalysis;
import org.torlavex.bubblegum.server.module.genesign.analysis.MeanAnalysis;
import org.torlavex.bubblegum.server.module.genesign.analysis.WilcoxonAnalysis;
import org.torlavex.bubblegum.server.module.genesign.result.GeneSignAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MaxMinAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MeanAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.WilcoxonAnalysisResult;
import org.torlavex.bubblegum.server.util.Constants;

/** Runs real GeneSign analyses on the sample data, opens them as the launch frame does, and drives the windows. */
public class GeneSignGui {

	// The program's start: ~/.bubblegum holds the preferences (and the log), not the working directory
	static {
		try {
			// Runs once when the class loads, before any analysis helper below runs, so every
			// analysis sees the imported preferences.
			new java.io.File(System.getProperty("user.home")).mkdirs();
			PreferenceManager.checkWorkingDir();
			PreferenceManager.importProperties(new java.io.File(System.getProperty("user.home"), Constants.BUBBLE_GUM_DIR));
		} catch (Exception e) {
			// A static initializer cannot throw checked exceptions, so any failure is wrapped and
			// class initialization fails.
			throw new IllegalStateException(e);
		}
	}

	/** Mean(test)/Mean(ref) of one class against the two others: fold change 2, max FDR 0.05, 50 permutations. */
	public static GeneSignAnalysisResult mean(String test_class) throws Exception {
		return new MeanAnalysis(samples(), new String[] { test_class }, others(test_class), false, 2.0, -1, 0.05, 2, 50, false)
				.execute();
	}

	/** Mean(test)/Mean(ref) as above with another max FDR; 0 runs no multitest correction. */
	public static GeneSignAnalysisResult mean(String test_class, double max_fdr) throws Exception {
		return new MeanAnalysis(samples(), new String[] { test_class }, others(test_class), false, 2.0, -1, max_fdr, 2, 50, false)
				.execute();
	}

	/** Min(test)/Max(ref) of one class against the two others, fold change 1.5. */
	public static GeneSignAnalysisResult maxMin(String test_class) throws Exception {
		return new MaxMinAnalysis(samples(), new String[] { test_class }, others(test_class), false, 1.5).execute();
	}

	/** Wilcoxon of one class against the two others, max FDR 0.05. */
	public static GeneSignAnalysisResult wilcoxon(String test_class) throws Exception {
		return new WilcoxonAnalysis(samples(), new String[] { test_class }, others(test_class), 0.05, false).execute();
	}

	/**
	 * Each call builds a new SampleManager from the resources, so no two results share sample
	 * state. buildSampleClasses needs the names returned by buildSamples, and the linear values
	 * are computed on the clone that is returned.
	 */
	private static SampleManager samples() throws Exception {
		SampleManager manager = new SampleManager();
		ArrayList<String> names = manager.buildSamples(resource("sample.gct"));
		manager.buildSampleClasses(resource("sample.cls"), names);
		SampleManager task_manager = manager.clone();
		task_manager.computeProbeLinearValues(false);
		return task_manager;
	}

	private static String resource(String name) throws Exception {
		// getResource returns null for a missing resource, which fails here with a
		// NullPointerException. new File(URI) only accepts file URIs, so the data must sit on the
		// file system, not inside a jar.
		return new java.io.File(GeneSignGui.class.getResource("/data/" + name).toURI()).getAbsolutePath();
	}

	private static String[] others(String test_class) {
		// For example, "ClassB" gives {"ClassA", "ClassC"}; an unknown name removes nothing and
		// leaves all three.
		List<String> all = new ArrayList<>(Arrays.asList("ClassA", "ClassB", "ClassC"));
		all.remove(test_class);
		return all.toArray(new String[0]);
	}

	/** Each result in its own panel, added to a new result frame which is then shown, as SignatureAnalysisTask does. */
	public static GeneSignResultFrame open(GeneSignAnalysisResult... results) throws Exception {
		return onEdt(() -> {
			GeneSignResultFrame frame = new GeneSignResultFrame();
			for (GeneSignAnalysisResult result : results) {
				// The panel is chosen by runtime type, and any result that is neither Mean nor
				// Wilcoxon is cast to MaxMinAnalysisResult, so another type throws
				// ClassCastException.
				frame.addNewResult(result instanceof MeanAnalysisResult ? new MeanAnalysisResultPanel((MeanAnalysisResult) result)
						: result instanceof WilcoxonAnalysisResult ? new WilcoxonAnalysisResultPanel((WilcoxonAnalysisResult) result)
						: new MaxMinAnalysisResultPanel((MaxMinAnalysisResult) result));
				// The frame is shown after its first panel is added; with no results it is
				// returned hidden.
				if (!frame.isVisible()) {
					frame.setVisible(true);
				}
			}
			return frame;
		});
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so onEdt(Job) can wrap it as a
	 * Callable that returns null.
	 */
	public interface Job {
		void run() throws Exception;
	}

	public static void onEdt(Job job) throws Exception {
		onEdt(() -> {
			job.run();
			return null;
		});
	}

	/**
	 * invokeAndWait blocks until the job is done. An Exception is caught inside and rethrown here
	 * unchanged, not as an InvocationTargetException. invokeAndWait refuses to run when called on
	 * the event thread itself.
	 */
	public static <T> T onEdt(Callable<T> job) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(job.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/** First component of the given type, depth first, that passes the test. */
	public static <T> T find(Component root, Class<T> type, Predicate<T> test) {
		// Pre-order: the root is tested before its children, so an outer match wins over a nested
		// one.
		if (type.isInstance(root) && test.test(type.cast(root))) {
			return type.cast(root);
		}
		// A JMenu keeps its items in its popup menu, not in its own component list, so the search
		// moves there to reach menu items.
		if (root instanceof JMenu) {
			root = ((JMenu) root).getPopupMenu();
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static AbstractButton button(Component root, String text) {
		// Exact text match. It returns null if nothing matches, so a following doClick throws
		// NullPointerException.
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	public static JMenuItem menu(JFrame frame, String text) {
		// Only the menu bar is searched, so items of popups elsewhere in the frame are not found.
		return find(frame.getJMenuBar(), JMenuItem.class, b -> text.equals(b.getText()));
	}

	/** The component placed right after the label with this text. */
	public static <T> T after(Component root, String label, Class<T> type) {
		Component found = find(root, javax.swing.JLabel.class, l -> label.equals(l.getText()));
		// Takes the label's next sibling in its parent's component order. A missing label gives
		// NullPointerException, and a label in last place gives IndexOutOfBoundsException.
		List<Component> siblings = Arrays.asList(found.getParent().getComponents());
		return type.cast(siblings.get(siblings.indexOf(found) + 1));
	}

	/** Types into a text field and presses Enter. */
	public static void enter(JTextField field, String text) throws Exception {
		onEdt(() -> {
			field.setText(text);
			// Fires the field's action listeners as pressing Enter would.
			field.postActionEvent();
		});
	}

	public static Consumer<JDialog> press(String text) {
		return d -> button(d, text).doClick();
	}

	public static Consumer<JDialog> type(String text) {
		return d -> {
			// Fills the dialog's first text field and clicks the button labelled with the look and
			// feel's OK text.
			find(d, JTextField.class, f -> true).setText(text);
			button(d, UIManager.getString("OptionPane.okButtonText")).doClick();
		};
	}

	public static Consumer<JDialog> save(java.io.File file) {
		return d -> {
			JFileChooser chooser = find(d, JFileChooser.class, c -> true);
			chooser.setSelectedFile(file);
			// Approving closes the chooser as if its approve button had been pressed.
			chooser.approveSelection();
		};
	}

	/** Answers, one per dialog and in order, the modal dialogs shown while it is open; keeps each dialog's message. */
	public static class Dialogs implements AutoCloseable {
		/**
		 * Written by the polling thread and read by the test thread, so it is synchronized.
		 */
		public final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		private final Deque<Consumer<JDialog>> answers;
		/**
		 * Compares by identity, so each window is answered once even while it stays showing across
		 * polls. A dialog object shown a second time is not answered again.
		 */
		private final Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
		private final Thread thread;
		private volatile boolean stop;

		@SafeVarargs
		public Dialogs(Consumer<JDialog>... answers) {
			this.answers = new ArrayDeque<>(Arrays.asList(answers));
			thread = new Thread(this::answer);
			// A daemon thread, so a loop that never stops cannot keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		private void answer() {
			while (!stop) {
				try {
					// Each scan runs on the event thread. A modal dialog keeps events dispatching
					// while it is open, so the scan still runs while the test is blocked in that
					// dialog.
					SwingUtilities.invokeAndWait(() -> {
						for (Window window : Window.getWindows()) {
							if (window instanceof JDialog && window.isShowing() && seen.add(window)) {
								JOptionPane pane = find(window, JOptionPane.class, p -> true);
								// Records an option pane's message, or the title of any other
								// dialog, such as a file chooser.
								messages.add(pane == null ? ((JDialog) window).getTitle() : String.valueOf(pane.getMessage()));
								Consumer<JDialog> next = answers.poll();
								if (next == null) {
									// With no answer left, the dialog is closed unanswered.
									window.dispose();
								} else {
									next.accept((JDialog) window);
								}
							}
						}
					});
					Thread.sleep(30);
				} catch (Exception e) {
					// Any failure, including interruption of the sleep, ends the thread for good.
					return;
				}
			}
		}

		@Override
		public void close() throws Exception {
			// stop is only read between scans, so the join waits up to five seconds for the
			// current scan to finish. The assertion then fails if any queued answer found no
			// dialog.
			stop = true;
			thread.join(5000);
			assertTrue(answers.isEmpty(), "dialogs not shown: " + answers.size() + ", shown: " + messages);
		}
	}
}
