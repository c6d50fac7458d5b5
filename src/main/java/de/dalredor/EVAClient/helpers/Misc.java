package de.dalredor.EVAClient.helpers;

import com.toedter.calendar.JCalendar;
import com.toedter.calendar.JDateChooser;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Miscellaneous helper class.
 */
public class Misc {

	/**
	 * Restrict the focus traversal keys of the given component to tab (forward)
	 * and shift-tab (backward).
	 * 
	 * @param component
	 */
	public static void patchFocusTraversalKeys(Component component) {
		// A null component is ignored, so callers can pass a component that may not exist yet.
		if (component == null)
			return;
		// These sets replace the default traversal keys rather than adding to them, so only plain
		// Tab and Shift+Tab move focus.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>();
		Set<AWTKeyStroke> newBackwardKeys = new HashSet<AWTKeyStroke>();
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
		newBackwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK));
		
		component.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
		component.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, newBackwardKeys);
	}

	/**
	 * When pressing ESC key changes made to JDateChooser are discarded. This is
	 * done by firing a new day-property change with the old value, explicitly
	 * setting the text field it's old value from the date-calendar.
	 * 
	 * @param dateChooser
	 */
	public static void patchJDateChooserESC(JDateChooser dateChooser) {
		final JCalendar jCalendar = dateChooser.getJCalendar();
		final int day = jCalendar.getCalendar().get(Calendar.DATE);

		// WHEN_IN_FOCUSED_WINDOW lets ESC work while any component in the calendar's window has
		// focus.
		InputMap im = jCalendar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = jCalendar.getActionMap();
		im.put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");

		Action escAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// The calendar is first reset to the committed date, which discards any month
				// browsing. Without a committed date it stays where it was.
				if (dateChooser.getDate() != null) jCalendar.setDate(dateChooser.getDate()); // im Kalender Geblättertes verwerfen
				// propertyChange is called directly, so the event reaches the chooser even though
				// old and new day are equal. The day is the one captured when the patch was
				// applied.
				dateChooser.propertyChange(new PropertyChangeEvent(jCalendar, "day", day, day));
			}
		};
		am.put("ESC", escAction);
	}

	/**
	 * Convert $h (MDE) to Date
	 * 
	 * @param hValue
	 * @return date
	 */
	public static Date $hToDate(String hValue) {
		String[] parts = hValue.split("\\,", 2);

		String daysPart = parts.length > 0 ? parts[0] : "1";
		// Only an empty or exactly "0" day part becomes day 1. dateTo$h writes "0" for a null
		// date, so that value reads back as day 1, not as null.
		if (daysPart.isEmpty() || daysPart.equals("0"))
			daysPart = "1";

		String secondsPart = parts.length > 1 ? parts[1] : "0";
		if (secondsPart.isEmpty())
			secondsPart = "0";

		long millis;
		try {
			// 47117 is the $h day that maps to 0 ms, i.e. the epoch. Example: "47118,3600" gives
			// 86400000 + 3600000 = 90000000 ms, before the zone shift.
			millis = ((Long.parseLong(daysPart) - 47117L) * 86400000L) + (Long.parseLong(secondsPart) * 1000L);
		} catch (NumberFormatException nfe) {
			// Any non-numeric part gives this fixed instant instead of throwing.
			millis = -4070826000000L;
		}

		// $h holds local wall-clock time, so the local zone offset is removed to get the absolute
		// instant. dateTo$h adds the same offset back.
		return new Date(millis - TimeZone.getDefault().getOffset(millis));
	}

	/**
	 * Convert Date to $h (MDE) value
	 * 
	 * @param date
	 * @param onlyDays
	 * @return $h value
	 */
	public static String dateTo$h(Date date, boolean onlyDays) {
		if (date == null) {
			return "0";
		}
		long dateInMilliSec = date.getTime();
		dateInMilliSec += TimeZone.getDefault().getOffset(dateInMilliSec);
		// Example at offset 0: 90000000 ms gives 1 + 47117 = 47118 days and 90000 % 86400 = 3600
		// seconds, so "47118,3600". With onlyDays the seconds are always "0".
		return ((dateInMilliSec / 86400000L) + 47117L) + "," + (onlyDays ? "0" : ((dateInMilliSec / 1000L) % 86400L));
	}

	/**
	 * Default layoutmanager for Panels using the GridBagLayout.<br>
	 * Usage example: <code>
	 * mainPanel.add(lblMainText, Misc.createGBC(0, 0, 1, new Insets(5, 5, 5, 5)));<br>
	 * mainPanel.add(inputText, Misc.createGBC(1, 0, 2, new Insets(5, 5, 5, 5)));
	 * </code>
	 * 
	 * @param gridX
	 * @param gridY
	 * @param gridWidth
	 * @param insets
	 * @return
	 */
	public static GridBagConstraints createGBC(int gridX, int gridY, int gridWidth, java.awt.Insets insets) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = gridX;
		gbc.gridy = gridY;
		// A negative width spans its absolute value and stretches horizontally, e.g. -2 gives
		// gridwidth 2, weightx 1. A width of 0 is passed on unchanged, so it stays
		// GridBagConstraints.REMAINDER.
		if (gridWidth < 0) {
			gbc.gridwidth = -gridWidth;
			gbc.weightx = 1.0d;
			gbc.fill = GridBagConstraints.HORIZONTAL;
		} else {
			gbc.gridwidth = gridWidth;
		}
		gbc.insets = insets;
		gbc.anchor = GridBagConstraints.LINE_START;
		return gbc;
	}

	/**
	 * Default layoutmanager for Panels using the GridBagLayout.<br>
	 * Usage example: <code>
	 * mainPanel.add(lblMainText, Misc.createGBC(0, 0, -1));<br>
	 * mainPanel.add(inputText, Misc.createGBC(0, 1, -1));<br>
	 * mainPanel.add(lastRow, Misc.createGBC(0, 2, -1));
	 * </code>
	 * 
	 * @param gridX
	 * @param gridY
	 * @param gridWidth
	 * @return
	 */
	public static GridBagConstraints createGBC(int gridX, int gridY, int gridWidth) {
		return createGBC(gridX, gridY, gridWidth, new Insets(0, 0, 0, 0));
	}

	/**
	 * Default layoutmanager for Panels using the GridBagLayout.<br>
	 * Usage example: <code>
	 * mainPanel.add(lblMainText, Misc.createGBC(0, 0, 1, 1, new Insets(5, 5, 5, 5)));<br>
	 * mainPanel.add(inputText, Misc.createGBC(1, 0, 2, 1, new Insets(5, 5, 5, 5)));<br>
	 * mainPanel.add(lastRow, Misc.createGBC(0, 2, -1, -1, new Insets(5, 5, 0, 5)));
	 * </code>
	 * 
	 * @param gridX
	 * @param gridY
	 * @param gridWidth
	 * @param gridHeight
	 * @param insets
	 * @return
	 */
	public static GridBagConstraints createGBC(int gridX, int gridY, int gridWidth, int gridHeight,
			java.awt.Insets insets) {
		GridBagConstraints gbc = createGBC(gridX, gridY, gridWidth, insets);
		if (gridHeight < 0) {
			gbc.gridheight = -gridHeight;
			gbc.weighty = 1.0d;
			// BOTH is needed when the width is also negative, because the call above already set
			// HORIZONTAL fill.
			gbc.fill = (gridWidth < 0) ? GridBagConstraints.BOTH : GridBagConstraints.VERTICAL;
		} else {
			gbc.gridheight = gridHeight;
		}
		return gbc;
	}

	/**
	 * Default layoutmanager for Panels using the GridBagLayout.<br>
	 * Usage example: <code>
	 * mainPanel.add(lblMainText, Misc.createGBC(0, 0, 1, 1));<br>
	 * mainPanel.add(inputText, Misc.createGBC(1, 0, 2, 1));<br>
	 * mainPanel.add(lastRow, Misc.createGBC(0, 2, -1, -1));
	 * </code>
	 * 
	 * @param gridX
	 * @param gridY
	 * @param gridWidth
	 * @param gridHeight
	 * @return
	 */
	public static GridBagConstraints createGBC(int gridX, int gridY, int gridWidth, int gridHeight) {
		return createGBC(gridX, gridY, gridWidth, gridHeight, new Insets(0, 0, 0, 0));
	}

	/**
	 * If a relative location (component) is given, then the child window will be set relative to this window. If no
	 * relative location (component) is given, but an absoute location (point on screen), the new layout will be moved to
	 * this location and kept inside the screen. If neither location nor relative component are given, possition is not
	 * set.
	 * 
	 * @param child
	 *            Child window where the location should be set
	 * @param relativeComponent
	 *            Relative component to location where a child is to be placed. If set to null an absoute location will
	 *            be reached.
	 * @param location
	 *            Absolute location on screen.
	 */
	public static void setRelativeLocation(Window child, Component relativeComponent, Point location) {
		if (relativeComponent != null)
			child.setLocationRelativeTo(relativeComponent);
		else if (location != null) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// This modifies the caller's Point. Only right and bottom overflow is corrected
			// against the screen size from the default toolkit. A child larger than the screen
			// ends up at a negative coordinate.
			if (location.x + child.getWidth() > screenSize.width)
				location.x -= location.x + child.getWidth() - screenSize.width;
			if (location.y + child.getHeight() > screenSize.height)
				location.y -= location.y + child.getHeight() - screenSize.height;
			child.setLocation(location);
		}
	}

	/**
	 * Converts a color to the hex value
	 * 
	 * @param color
	 *            The color to be converted.
	 * @param withHash
	 *            Whether the converted value should be started with a '#'.
	 * @return The hex code of the color.
	 */
	public static String getHexColor(Color color, boolean withHash) {
		// The mask drops alpha, and %06x keeps leading zeros. Example: Color(0, 128, 255) gives
		// "0080ff".
		return ((withHash) ? "#" : "") + String.format("%06x", color.getRGB() & 0xFFFFFF);
	}
	
	/**
	 * Retrieve the server path from the given local directory or file.
	 * @param evaClient
	 * @param eioPath
	 * @return
	 */
	public static String convertEIOPathToServerPath(EVAClientInterface evaClient, String eioPath) {
		String serverPath = "";
		
		// The order of these checks matters: absolute paths pass through unchanged before any
		// prefix or UNC handling.
		if (eioPath.startsWith("/")) {
			evaClient.getLogger().finest("Lokaler Dateipfad ist bereits ein Linux-Dateipfad: " + eioPath);
			return eioPath;
		} else if (eioPath.startsWith(evaClient.getPathToEvaextEio())) {
			serverPath = eioPath.substring(evaClient.getPathToEvaextEio().length());
		} else if (eioPath.startsWith("\\\\")) {
			// This removes the first UNC segment with its slashes. Example: "\\srv\EVAEXT\a.txt"
			// becomes "EVAEXT\a.txt" and then "/evaext/a.txt".
			serverPath = eioPath.replaceFirst("\\\\\\\\.+?\\\\", "");
		} else {
			evaClient.getLogger().fine("Lokaler Dateipfad konnte nicht in einen Server-Dateipfad umgewandelt werden: " + eioPath);
			// Paths that cannot be converted return an empty string.
			return serverPath;
		}

		// Backslashes ersetzen durch normale Schrägstriche und evt
		// großgeschriebenes "EVAEXT" zu kleingeschriebenem "evaext" umwandeln
		// (da Linux nicht case-insensitive ist)
		serverPath = "/" + serverPath.replace("\\", "/").replaceFirst("^EVAEXT", "evaext");
		evaClient.getLogger().finest("Lokalen Dateipfad in Server-Dateipfad umgewandelt: " + eioPath + " -> " + serverPath);
		
		return serverPath;
	}
	
	/**
	 * Retrieves a local file path from a path retrieved by the server
	 * @param evaClient
	 * @param serverPath
	 * @return
	 */
	public static String convertServerPathToEIOPath(EVAClientInterface evaClient, String serverPath) {
		String eioPath = serverPath;
		
		// Pfad im EVA-Format in einen Java-String umwandeln
		if (eioPath.matches("^[A-Z]:Ö.*")) {
			eioPath = MumpsHelper.stringEVA2Java(eioPath);
		}
		
		// Windows-Backslashes in normale Slashes umwandeln...
		eioPath = eioPath.replace("\\", "/");
		// Evtl. Laufwerksbuchstaben entfernen
		if (eioPath.matches("^[A-Z]:/.*")) {
			eioPath = eioPath.substring(2);
		}
		
		// Server-Präfix entfernen und Pfad zum lokalen evaext-Ordner vorne anhängen
		eioPath = Paths.get(evaClient.getPathToEvaextEio(), eioPath.replaceFirst("^(/opt/eva/ext|/evaext)", "")).toAbsolutePath().toString();
		
		evaClient.getLogger().finest("Server-Dateipfad in lokalen Dateipfad umgewandelt: " + serverPath + " -> " + eioPath);
		
		return eioPath;
	}
}
