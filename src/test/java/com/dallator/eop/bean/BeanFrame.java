package com.dallator.eop.bean;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;

/** What the bean tests share: steps run on the EDT, a new bean shown in a frame, and the modal dialogs its actions open. */
public abstract class BeanFrame {

	/**
	 * Unlike Runnable, a step may throw checked exceptions.
	 */
	public interface Step { void run() throws Exception; }

	JFrame frame;
	EditorBean bean;

	public static void onEdt(final Step step) throws Exception {
		// The array carries the exception out of the lambda. invokeAndWait returns only after the
		// step has run.
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try { step.run(); } catch (Exception e) { failure[0] = e; }
		});
		// The failure is rethrown on the test thread so JUnit sees it. Errors such as
		// AssertionError are not caught above, and invokeAndWait wraps them in
		// InvocationTargetException.
		if (failure[0] != null) throw failure[0];
	}

	/** Shows a new bean in a frame of the size, then runs the step (it loads the page) in the same EDT turn. */
	void show(final int width, final int height, final Step then) throws Exception {
		// Everything runs in one EDT turn, so no other event runs between showing the bean and
		// loading the page.
		onEdt(() -> {
			bean = new EditorBean();
			frame = new JFrame();
			frame.add(bean);
			frame.setSize(width, height);
			frame.setVisible(true);
			then.run();
		});
	}

	@After
	public void close() throws Exception {
		onEdt(() -> frame.dispose());
	}

	/** Once a window that passes the test shows, runs the step on it (the window may be modal); the timer that waits. */
	static Timer whenShown(final Predicate<Window> test, final Consumer<Window> step) {
		// A Swing Timer fires on the EDT, so it still ticks inside the nested loop of a modal
		// dialog. It must be started before the action that opens the dialog.
		final Timer t = new Timer(100, null);
		t.addActionListener(e -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && test.test(w)) {
					// The timer stops first, so the step runs once even while the window stays
					// open.
					t.stop();
					step.accept(w);
					return;
				}
			}
		});
		t.start();
		return t;
	}

	/**
	 * This walks depth first, parents before children, appending to found and returning it.
	 */
	static <T> List<T> all(Container c, Class<T> type, List<T> found) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) found.add(type.cast(k));
			if (k instanceof Container) all((Container) k, type, found);
		}
		return found;
	}

	static <T> T find(Container c, Class<T> type, int index) {
		// The index counts in that order. Fewer matches throw IndexOutOfBoundsException.
		return all(c, type, new ArrayList<T>()).get(index);
	}

	static void click(Container c, String text) {
		for (Component b : all(c, Component.class, new ArrayList<Component>())) {
			// Swing button text is trimmed before the comparison, but AWT labels must match
			// exactly. The first match wins.
			if (b instanceof AbstractButton && text.equals(((AbstractButton) b).getText().trim())) { ((AbstractButton) b).doClick(); return; }
			if (b instanceof java.awt.Button && text.equals(((java.awt.Button) b).getLabel())) {
				((java.awt.Button) b).dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, text));
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}
}
