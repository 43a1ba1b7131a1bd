package org.torlavex.bubblegum.it;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.torlavex.bubblegum.client.gui.BubbleGumLaunchFrame;
import org.torlavex.bubblegum.server.util.log.LogManager;

/**
 * Drives the program's windows from a test thread: starts the main window as main() does, finds
 * components, clicks, answers dialogs.
 */
final class SwingSupport {

	private SwingSupport() {
	}

	static BubbleGumLaunchFrame startFrame() throws Exception {
		// A user's home exists; the tests' own home is made on first use.
		new java.io.File(System.getProperty("user.home")).mkdirs();
		return onEdt(() -> {
			LogManager.initialize();
			BubbleGumLaunchFrame started = new BubbleGumLaunchFrame();
			started.setVisible(true);
			return started;
		});
	}

	static void disposeAll() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}

	static AbstractButton menuItem(JFrame frame, String text) throws Exception {
		return onEdt(() -> {
			for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
				AbstractButton item = find(frame.getJMenuBar().getMenu(i), AbstractButton.class, b -> text.equals(b.getText()));
				if (item != null) {
					return item;
				}
			}
			throw new AssertionError("no menu item " + text);
		});
	}

	static AbstractButton button(Container root, String text) throws Exception {
		return onEdt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing()));
	}

	/** Clicks later on the event thread, so that a modal dialog opened by the click does not block the test. */
	static void click(AbstractButton button) throws Exception {
		assertNotNull(button);
		SwingUtilities.invokeLater(button::doClick);
		Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Answers the showing dialog whose title is given by pressing its button. */
	static void answer(String title, String buttonText) throws Exception {
		click(button(waitFor(JDialog.class, d -> title.equals(d.getTitle())), buttonText));
	}

	/** Waits for a file chooser dialog and approves the given file in it. */
	static void choose(java.io.File file) throws Exception {
		JDialog dialog = waitFor(JDialog.class, d -> find(d, JFileChooser.class, c -> true) != null);
		onEdt(() -> {
			JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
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

	static <T extends Window> T waitFor(Class<T> type, Predicate<T> test) throws Exception {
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

	/** Polls the condition on the event thread for up to 30 seconds. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (onEdt(condition)) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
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
