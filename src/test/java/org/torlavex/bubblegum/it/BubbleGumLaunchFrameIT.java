package org.torlavex.bubblegum.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.torlavex.bubblegum.client.gui.AboutFrame;
import org.torlavex.bubblegum.client.gui.BubbleGumLaunchFrame;
import org.torlavex.bubblegum.client.gui.util.preference.PreferencesFrame;
import org.torlavex.bubblegum.client.gui.util.ui.TextFrame;
import org.torlavex.bubblegum.server.util.log.LogManager;

/**
 * Starts the main window from the packaged jar, as a user does, and drives its menus. It stands in
 * a package of its own, so that the program's packages are defined from the jar and its manifest.
 */
class BubbleGumLaunchFrameIT {

	private final File bubbleGumDir = new File(System.getProperty("user.home"), ".bubblegum");
	private BubbleGumLaunchFrame frame;

	@BeforeEach
	void start() throws Exception {
		new File(bubbleGumDir, "preferences.txt").delete();
		new File("preferences.txt").delete();
		frame = startFrame();
	}

	@AfterEach
	void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}

	@Test
	void mainWindowShowsTabsIconAndVersion() throws Exception {
		String version = BubbleGumLaunchFrame.class.getPackage().getImplementationVersion();
		assertNotNull(version, "the jar's manifest gives the version");
		assertEquals("Bubble GUM v " + version, frame.getTitle());
		assertNotNull(frame.getIconImage());
		JTabbedPane tabs = (JTabbedPane) frame.getContentPane();
		assertEquals("GeneSign", tabs.getTitleAt(0));
		assertEquals("BubbleMap", tabs.getTitleAt(1));
	}

	@Test
	void preferencesAreSavedInTheBubbleGumFolderAndReadAtTheNextStart() throws Exception {
		click(menuItem("Preferences..."));
		PreferencesFrame preferences = waitFor(PreferencesFrame.class, w -> true);
		onEdt(() -> {
			field(preferences, "txt_MaxCPUCores").setText("2");
			field(preferences, "text_PermutationNumber").setText("2000");
			field(preferences, "text_DefaultMaxFDR").setText("0.2");
			field(preferences, "txt_LoadFolder").setText("/tmp");
			field(preferences, "txt_SaveFolder").setText("/tmp");
			return null;
		});
		click(button(preferences, "OK"));

		String saved = new String(Files.readAllBytes(new File(bubbleGumDir, "preferences.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("MaxCPUCores=2") && saved.contains("PermutationNumber=2000") && saved.contains("DefaultMaxFDR=0.2")
				&& saved.contains("LoadFolder=/tmp") && saved.contains("SaveFolder=/tmp"), saved);
		assertFalse(new File("preferences.txt").exists(), "nothing is written in the current directory");

		BubbleGumLaunchFrame next = startFrame();
		assertEquals("0.2", onEdt(() -> field(next, "txt_FDRThreshold").getText()));
	}

	@Test
	void openLogFileShowsTheLog() throws Exception {
		LogManager.log("a line for the log window");
		click(menuItem("Open log file"));
		TextFrame log = waitFor(TextFrame.class, Window::isShowing);
		assertTrue(onEdt(() -> find(log, JTextArea.class, a -> true).getText()).contains("a line for the log window"));
	}

	@Test
	void saveLogFileCopiesTheLogAndAsksBeforeOverwriting() throws Exception {
		LogManager.log("a line to save");
		File target = new File(System.getProperty("user.home"), "saved_log.txt");
		Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));

		saveLogAs(target, "No");
		assertEquals("old", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

		saveLogAs(target, "Yes");
		assertTrue(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8).contains("a line to save"));
	}

	@Test
	void aboutOpensTheAboutWindowWithTheVersion() throws Exception {
		click(menuItem("About..."));
		AboutFrame about = waitFor(AboutFrame.class, Window::isShowing);
		String version = BubbleGumLaunchFrame.class.getPackage().getImplementationVersion();
		assertTrue(onEdt(() -> find(about, JLabel.class, l -> true).getText()).contains(version));
	}

	@Test
	void closeAndTheCloseButtonAskBeforeQuitting() throws Exception {
		click(menuItem("Close"));
		click(button(waitFor(JDialog.class, d -> "Quit".equals(d.getTitle())), "No"));
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		click(button(waitFor(JDialog.class, d -> "Quit".equals(d.getTitle())), "No"));
		assertTrue(frame.isDisplayable());
	}

	@Test
	void startWithoutDataShowsTheNoDataNotification() throws Exception {
		click(button(frame, "Start"));
		String expected = "Load a GCT file and a CLS file before starting an analysis.";
		for (int i = 0; i < 100 && !expected.equals(onEdt(() -> notification().getText())); i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, onEdt(() -> notification().getText()));
	}

	private void saveLogAs(File target, String answer) throws Exception {
		click(menuItem("Save log file..."));
		JDialog chooserDialog = waitFor(JDialog.class, d -> find(d, JFileChooser.class, c -> true) != null);
		onEdt(() -> {
			JFileChooser chooser = find(chooserDialog, JFileChooser.class, c -> true);
			chooser.setSelectedFile(target);
			chooser.approveSelection();
			return null;
		});
		click(button(waitFor(JDialog.class, d -> "Confirm".equals(d.getTitle())), answer));
		waitUntil(() -> !chooserDialog.isShowing());
		Thread.sleep(200);
	}

	private JLabel notification() throws Exception {
		java.lang.reflect.Field field = BubbleGumLaunchFrame.class.getDeclaredField("lbl_NotificationLabel");
		field.setAccessible(true);
		return (JLabel) field.get(frame);
	}

	private static BubbleGumLaunchFrame startFrame() throws Exception {
		return onEdt(() -> {
			LogManager.initialize();
			BubbleGumLaunchFrame started = new BubbleGumLaunchFrame();
			started.setVisible(true);
			return started;
		});
	}

	private AbstractButton menuItem(String text) throws Exception {
		return onEdt(() -> {
			for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
				JMenu menu = frame.getJMenuBar().getMenu(i);
				for (Component item : menu.getMenuComponents()) {
					if (item instanceof AbstractButton && text.equals(((AbstractButton) item).getText())) {
						return (AbstractButton) item;
					}
				}
			}
			throw new AssertionError("no menu item " + text);
		});
	}

	private static AbstractButton button(Container root, String text) throws Exception {
		return onEdt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText())));
	}

	/** Clicks later on the event thread, so that a modal dialog opened by the click does not block the test. */
	private static void click(AbstractButton button) throws Exception {
		assertNotNull(button);
		SwingUtilities.invokeLater(button::doClick);
		Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> { });
	}

	private static JTextField field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (JTextField) field.get(owner);
	}

	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component child : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static <T extends Window> T waitFor(Class<T> type, Predicate<T> test) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitUntil(() -> {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing() && test.test(type.cast(window))) {
					found.set(type.cast(window));
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (onEdt(condition)) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	private static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}
}
